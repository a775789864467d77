/*
 * Wraps the suite's transport comparison as a suspend function value.
 */
package net.almelix.mesh.analytics

internal class TransportComparisonRunner(private val receiver: ManetTestSuite) : suspend () -> TestResult {
    override suspend fun invoke(): TestResult = receiver.testTransportComparison()
}
