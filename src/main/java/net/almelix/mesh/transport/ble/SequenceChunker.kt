/*
 * Lazily splits source into lists of at most size elements, yielding each list to a SequenceScope
 * as soon as it fills.
 */
package net.almelix.mesh.transport.ble

/**
 * Emits consecutive chunks of up to [size] elements from [source].
 */
internal class SequenceChunker<T>(
    private val source: Sequence<T>,
    private val size: Int
) : suspend (SequenceScope<List<T>>) -> Unit {
    @Suppress("ILLEGAL_RESTRICTED_SUSPENDING_FUNCTION_CALL")
    override suspend fun invoke(scope: SequenceScope<List<T>>) {
        val iterator = source.iterator()
        while (iterator.hasNext()) {
            val chunk = ArrayList<T>()
            for (i in 0 until size) {
                if (iterator.hasNext()) chunk.add(iterator.next()) else break
            }
            // Example: five elements with size 2 yield [a, b], [c, d], then the short [e].
            if (chunk.isNotEmpty()) scope.yield(chunk)
        }
    }
}
