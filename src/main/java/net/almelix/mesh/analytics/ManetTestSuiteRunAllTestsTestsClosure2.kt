package net.almelix.mesh.analytics

internal class ManetTestSuiteRunAllTestsTestsClosure2(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testLinkStress()
}
