/*
 * Adapts the suite's encryption check into a callable suspend function value.
 */
package net.almelix.mesh.analytics

internal class EncryptionVerificationRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testEncryptionVerification()
}
