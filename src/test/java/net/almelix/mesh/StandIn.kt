package net.almelix.mesh

import kotlin.concurrent.thread

/**
 * Runs a stand-in server from stubs/ (`python3 stubs/<script> <args>`) for a test, waiting for
 * the "listening" line it prints once its sockets are open; close() ends it.
 */
class StandIn(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/$script") + args).redirectErrorStream(true).start()

    init {
        val output = process.inputStream.bufferedReader()
        val first = output.readLine()
        check(first != null && first.startsWith("listening")) { "$script did not start: $first" }
        thread(isDaemon = true) { output.forEachLine { println("[$script] $it") } }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
