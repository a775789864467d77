package net.almelix.mesh.analytics

internal class TetheringCheckRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testTetheringCheck()
}
