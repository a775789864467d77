package net.almelix.mesh.analytics

internal class PingSweepRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testPingSweep()
}
