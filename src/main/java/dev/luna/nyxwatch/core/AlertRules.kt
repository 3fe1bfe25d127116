package dev.luna.nyxwatch.core

/**
 * Maps a live panel frame to an [Alert], honoring the user's [WatchRules]. Two paths:
 *  - typed NyxControl events via [alertFor] (kind + deep link + dedupe key + opaque ref id);
 *  - plugin chat lines via [alertForChat] (keyword matching only).
 * Pure, no Android deps.
 */
object AlertRules {

    /**
     * matches() needs the whole string to fit, so only exactly 17 digits pass; a longer digit run
     * containing 17 digits fails.
     */
    private val STEAM_ID = Regex("[0-9]{17}")

    /** Map one NyxControl [e] to an [Alert], or null when its tier is disabled or it carries no alert. */
    fun alertFor(
        e: NyxEvent,
        rules: WatchRules,
        server: String,
        dateLabel: (Long) -> String,
    ): Alert? {
        // The tier is resolved before the enabled check, so a frame that maps to no kind never
        // consults the rules.
        val kind = kindOf(e, rules) ?: return null
        if (!rules.enabled(kind)) return null
        // The Steam id behind this alert (the target of a report, the subject of a chat keyword /
        // status change / ban). Only surfaced when it is a 17-digit id.
        val rawSteam = when (kind) {
            AlertKind.REPORT -> e.str("targetId")
            AlertKind.KEYWORD, AlertKind.WATCHED_JOIN, AlertKind.WATCHED_LEAVE, AlertKind.BAN -> e.str("userId")
            else -> ""
        }
        // Only playerId is dropped when the id is not 17 digits; the player deep links below
        // still use the raw userId.
        val steam: String? = rawSteam.takeIf { STEAM_ID.matches(it) }
        val refId: Long?
        val copy: Copy.Text
        val link: String
        // The report's own id for reports, the health kind for health alerts, the frame seq otherwise.
        val key: String
        when (kind) {
            AlertKind.REPORT -> {
                refId = e.num("id")?.toLong()
                copy = Copy.report(
                    target = e.str("targetName"),
                    reporter = e.str("reporterName"),
                    subject = e.str("subject"),
                    message = e.str("message"),
                    kind = e.str("kind"),
                )
                // A report without a numeric id still alerts, but links to the bare scheme instead
                // of a report page.
                link = refId?.let { DeepLinks.report(it) } ?: DeepLinks.HOME
                // Without an id, the key falls back to the frame seq, so two id-less reports never
                // share a key.
                key = "report:${refId ?: e.seq}"
            }
            AlertKind.BAN -> {
                refId = null
                // An expiry of zero or below passes a null label, the same as a missing expiry.
                copy = Copy.ban(
                    name = e.str("name"),
                    reason = e.str("reason"),
                    expiresLabel = e.num("expires")?.toLong()?.takeIf { it > 0 }?.let(dateLabel),
                )
                link = DeepLinks.player(e.str("userId"))
                key = "seq:${e.seq}"
            }
            AlertKind.KEYWORD -> {
                refId = null
                copy = Copy.keyword(e.str("name"), e.str("message"))
                link = DeepLinks.player(e.str("userId"))
                key = "seq:${e.seq}"
            }
            AlertKind.WATCHED_LEAVE -> {
                refId = null
                copy = Copy.watchedLeave(e.str("name"), server, e.num("sessionSec"))
                link = DeepLinks.player(e.str("userId"))
                key = "seq:${e.seq}"
            }
            AlertKind.WATCHED_JOIN -> {
                refId = null
                copy = Copy.watchedJoin(e.str("name"), server, e.bool("firstTime"))
                link = DeepLinks.player(e.str("userId"))
                key = "seq:${e.seq}"
            }
            AlertKind.HEALTH -> {
                refId = null
                // A missing value or threshold is shown as 0.0 rather than dropping the alert.
                copy = Copy.health(
                    kind = e.str("kind"),
                    value = e.num("value") ?: 0.0,
                    threshold = e.num("threshold") ?: 0.0,
                    forSec = e.num("forSec"),
                    server = server,
                )
                link = DeepLinks.HOME
                // Coalesce by health kind.
                key = "health:${e.str("kind")}"
            }
            AlertKind.PLUGIN_ERROR -> {
                refId = null
                copy = Copy.pluginError(e.str("plugin"), e.str("message"))
                link = DeepLinks.HOME
                key = "seq:${e.seq}"
            }
            AlertKind.WIPE -> {
                refId = null
                copy = Copy.wipe(server, e.str("map"), e.num("size"), e.num("seed"))
                link = DeepLinks.HOME
                key = "seq:${e.seq}"
            }
            AlertKind.DOWN, AlertKind.UP, AlertKind.SUMMARY -> return null
        }
        return Alert(
            kind = kind,
            seq = e.seq,
            ts = e.ts,
            title = copy.title,
            body = copy.body,
            deepLink = link,
            reportId = refId,
            key = key,
            playerId = steam,
        )
    }

    /** The alert tier for [e], or null when it should not alert at all (e.g. a chat keyword miss). */
    fun kindOf(e: NyxEvent, rules: WatchRules): AlertKind? = when (e.type) {
        "report" -> AlertKind.REPORT
        "ban" -> AlertKind.BAN
        "wipe_detected" -> AlertKind.WIPE
        "alert" -> AlertKind.HEALTH
        "plugin_error" -> AlertKind.PLUGIN_ERROR
        "chat" -> {
            // Alert on plugin-detected keywords, or on a match against the active rule list.
            val plugin = e.str("keyword")
            // A non-blank plugin keyword alerts even when no rule in rules.keywords matches the
            // message.
            if (plugin.isNotBlank() || Keywords.match(e.str("message"), rules.keywords) != null) {
                AlertKind.KEYWORD
            } else {
                null
            }
        }
        "connect" -> if (e.bool("watched")) AlertKind.WATCHED_JOIN else null
        "disconnect" -> if (e.bool("watched")) AlertKind.WATCHED_LEAVE else null
        else -> null
    }

    /**
     * Map one plugin-chat [chat] line to a KEYWORD [Alert] (our own match), or null. Only the user's
     * own keyword rules trigger. [nowSec] stamps the alert when the line carries no time.
     */
    fun alertForChat(
        chat: ChatMessage,
        rules: WatchRules,
        nowSec: Long,
    ): Alert? {
        if (!rules.enabled(AlertKind.KEYWORD)) return null
        // Lines with an empty user id or the id "0" never alert, even when they match a rule.
        if (chat.userId.isEmpty() || chat.userId == "0") return null
        if (Keywords.match(chat.message, rules.keywords) == null) return null
        val copy = Copy.keyword(chat.username, chat.message)
        // The key is stable per line: the user, the line's time and a hash of the message.
        // Only a 17-digit user id is surfaced as a Steam id.
        val steam = chat.userId.takeIf { STEAM_ID.matches(it) }
        // The time falls back to nowSec, but the key keeps the raw chat.time. So repeats of one
        // untimed line from the same user produce the same key, as do two messages whose hashCode
        // collides.
        return Alert(
            kind = AlertKind.KEYWORD,
            seq = null,
            ts = if (chat.time > 0) chat.time else nowSec,
            title = copy.title,
            body = copy.body,
            deepLink = DeepLinks.player(chat.userId),
            reportId = null,
            key = "chat:${chat.userId}:${chat.time}:${chat.message.hashCode()}",
            playerId = steam,
        )
    }
}
