package net.almelix.mesh.analytics

internal class RouteAnalysisRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testRouteAnalysis()
}
