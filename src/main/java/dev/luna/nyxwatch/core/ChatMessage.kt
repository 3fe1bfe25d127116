/*
 * Holds one chat message: its channel, text, sender id, sender name and time.
 */
package dev.luna.nyxwatch.core

data class ChatMessage(
    val channel: Int,
    val message: String,
    val userId: String,
    val username: String,
    val time: Long,
)
