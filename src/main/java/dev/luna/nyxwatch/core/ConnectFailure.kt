package dev.luna.nyxwatch.core

/** Why a connect attempt failed. */
enum class ConnectFailure {
    /** No pairing record. */
    UNPAIRED,

    /** There is no route to the watch. */
    OFFLINE,

    /** The watch's connection limit is reached. */
    LIMITED,

    /** The handshake failed. */
    PROTOCOL,

    /** The connection was closed. */
    CLOSED,

    /** The connection was refused. */
    REFUSED,

    /** The watch did not answer in time. */
    TIMEOUT,

    /** The host name did not resolve. */
    DNS,

    /** TLS setup failed. */
    TLS,

    /** Another network error. */
    NETWORK,

    /** The cause is not known. */
    UNKNOWN,
}
