/*
 * Enumerates alert kinds, each with a config key and a flag that lets it pass during quiet hours.
 */
package dev.luna.nyxwatch.core

enum class AlertKind(val configKey: String, val quietExempt: Boolean = false) {
    REPORT("report"),
    KEYWORD("keyword"),
    WATCHED_JOIN("watched"),
    WATCHED_LEAVE("watched"),
    HEALTH("health"),
    PLUGIN_ERROR("plugin_error", quietExempt = true),
    DOWN("down", quietExempt = true),
    /**
     * Shares DOWN's config key but is not quiet-exempt, so quiet hours hold it for the summary.
     */
    UP("down"),
    BAN("ban"),
    WIPE("wipe"),
    SUMMARY("summary"),
}
