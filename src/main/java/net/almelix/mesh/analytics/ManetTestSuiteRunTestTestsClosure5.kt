package net.almelix.mesh.analytics

internal class ManetTestSuiteRunTestTestsClosure5(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testSignalAnalysis()
}
