/*
 * Data holder for four session greeting strings, with no behaviour of its own.
 */
package dev.luna.nyxwatch.core

data class SessionHello(
    val device: String,
    val role: String,
    val name: String,
    val plugin: String,
)
