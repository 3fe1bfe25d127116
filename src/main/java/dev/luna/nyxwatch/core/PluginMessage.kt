package dev.luna.nyxwatch.core

/**
 * A message from the plugin. Events funnel into one tagged type; `bye` ends pairing.
 */
sealed class PluginMessage {
    /**
     * Every event arrives through this one case, so a `when` over PluginMessage handles all events
     * in a single branch.
     */
    data class Event(val event: NyxEvent) : PluginMessage()
    data class Chat(val msg: String) : PluginMessage()
    data class Pong(val id: Long) : PluginMessage()
    data class Reply(val id: Long, val type: String, val msg: String) : PluginMessage()
    data class Error(val id: Long, val code: String, val detail: String) : PluginMessage() // a failed request
    data class Console(val type: String, val msg: String) : PluginMessage()
    data class Bye(val code: String) : PluginMessage()
}
