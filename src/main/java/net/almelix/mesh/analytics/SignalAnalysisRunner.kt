package net.almelix.mesh.analytics

internal class SignalAnalysisRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testSignalAnalysis()
}
