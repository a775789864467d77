package net.almelix.mesh.analytics

internal class ManetTestSuiteRunAllTestsTestsClosure(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testPingSweep()
}
