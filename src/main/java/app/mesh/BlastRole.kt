package app.mesh

/** This node's part in a BLAST session. */
enum class BlastRole {
    LISTENER
}
