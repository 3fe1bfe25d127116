/*
 * Immutable data class holding one player's steamId, name, ping and connectedSec, with equality by
 * value.
 */
package dev.luna.nyxwatch.core

data class PlayerRow(
    val steamId: String,
    val name: String,
    val ping: Int,
    val connectedSec: Long,
)
