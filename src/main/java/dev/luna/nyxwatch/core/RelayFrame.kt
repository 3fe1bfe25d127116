/*
 * Parsed inbound relay frames that the device session dispatches on exhaustively.
 */
package dev.luna.nyxwatch.core

sealed class RelayFrame {
    class Ready(
        val server: String,
        val key: ByteArray?,
    ) : RelayFrame()

    class Data(val d: ByteArray) : RelayFrame()

    object Pong : RelayFrame()
}
