package dev.luna.nyxwatch.core

/** The plugin's handshake: its version + protocol and the framework it reports. */
data class PluginVersion(val version: String, val protocol: Int, val framework: String, val seq: Long)
