package net.almelix.mesh.analytics

internal class ManetTestSuiteRunAllTestsTestsClosure4(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testRouteAnalysis()
}
