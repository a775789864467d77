package net.almelix.mesh.analytics

internal class LinkStressRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testLinkStress()
}
