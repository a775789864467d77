package net.almelix.mesh.analytics

internal class ManetTestSuiteRunTestTestsClosure2(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testLinkStress()
}
