package dev.luna.nyxwatch.core

/** A command's blast radius. */
enum class CommandClass {
    /** Reads state, changes nothing. */
    READ,

    /** Changes something. */
    WRITE,

    /** Never sent from the background. */
    DANGEROUS,

    /** Never sent from the background. */
    DESTRUCTIVE,
}
