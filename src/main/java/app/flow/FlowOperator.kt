package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

/** The AI chat stream's `catch`: [action] handles what [upstream] throws ([kind], the operator's number, goes unused). */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun <T> FlowOperator(upstream: Flow<T>, kind: Int, action: suspend FlowCollector<T>.(Throwable) -> Unit): Flow<T> =
    upstream.catch(action)
