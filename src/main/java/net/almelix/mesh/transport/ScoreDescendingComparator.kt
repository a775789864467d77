package net.almelix.mesh.transport

/**
 * Orders ScoredTransport entries by score, highest first
 */
class ScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aScore = (a as ScoredTransport).score
        val bScore = (b as ScoredTransport).score
        return compareValues(bScore, aScore)
    }
}
