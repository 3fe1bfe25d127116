/*
 * Fixed ceilings for relay frame and message sizes, reason length and command ids, with KIB equal
 * to 1024.
 */
package dev.luna.nyxwatch.core

object RelayLimits {
    const val KIB = 1024

    const val MAX_PRE_AUTH_FRAME = 4 * KIB

    const val MAX_PLUGIN_APP_MESSAGE = 786000

    /**
     * Default maxBytes for RelayFrames.parseFromRelay, which caps both the whole JSON text and a
     * decoded data payload.
     */
    const val MAX_PLUGIN_FRAME = 1024 * KIB

    const val MAX_PHONE_APP_MESSAGE = 64 * KIB

    const val MAX_REASON_CHARS = 500

    /** Signed-32-bit ceiling for a command id. */
    const val MAX_CMD_ID = 0x7FFFFFFFL
}
