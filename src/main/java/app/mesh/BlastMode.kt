package app.mesh

/** BLAST push-to-talk session kinds; a COMMAND_NET blast preempts any session in progress. */
enum class BlastMode {
    ALL_CALL,
    COMMAND_NET
}
