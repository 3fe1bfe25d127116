/*
 * Sorts a connection failure into a ConnectFailure category using the HTTP status and
 * case-insensitive substring checks on the exception class name and message. countsAsLost then
 * decides which categories count as a lost connection. The first matching branch wins.
 */
package dev.luna.nyxwatch.core

/** Connection-failure classification and the rule "does this failure require reconnecting". */
object Failures {
    fun classify(className: String, message: String?, httpCode: Int?): ConnectFailure {
        val m = message.orEmpty().lowercase()
        val c = className.lowercase()
        return when {
            httpCode == 429 -> ConnectFailure.LIMITED
            httpCode == 502 || httpCode == 503 || httpCode == 504 -> ConnectFailure.REFUSED
            // Any other HTTP status is UNKNOWN without reading the text, so a 500 whose message
            // says "timeout" stays UNKNOWN.
            httpCode != null -> ConnectFailure.UNKNOWN
            "connectexception" in c ||
                "econnrefused" in m || "connection refused" in m || "failed to connect" in m -> ConnectFailure.REFUSED
            "unknownhost" in c || "unable to resolve" in m || "no address associated" in m -> ConnectFailure.DNS
            // TLS is checked before TIMEOUT, so "handshake timed out" classifies as TLS.
            c.contains("ssl") || "certificate" in m || "handshake" in m -> ConnectFailure.TLS
            c.contains("sockettimeout") || m.contains("timeout") || "timed out" in m -> ConnectFailure.TIMEOUT
            c.contains("noroutetohost") || "network is unreachable" in m || "enetunreach" in m ||
                "software caused connection abort" in m -> ConnectFailure.NETWORK
            else -> ConnectFailure.UNKNOWN
        }
    }

    /** NETWORK, DNS, UNPAIRED and LIMITED don't count as a lost connection; everything else does. */
    fun countsAsLost(f: ConnectFailure): Boolean = when (f) {
        ConnectFailure.NETWORK, ConnectFailure.DNS, ConnectFailure.UNPAIRED, ConnectFailure.LIMITED -> false
        else -> true
    }
}
