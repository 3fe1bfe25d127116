package dev.luna.nyxwatch.core

/**
 * Turns live events, catch-up replays and chat messages into alerts, applying
 * sequence dedupe, keyword-burst folding and quiet hours.
 *
 * Chat messages that arrive before the capability outcome is known are buffered
 * and re-evaluated as PLAIN once the plugin probe reports no plugin.
 */
class AlertEngine(
    private val store: KeyValueStore,
    private val nowMs: () -> Long,
    private val serverName: () -> String,
    private val dateLabel: (Long) -> String = { it.toString() },
) {
    enum class Mode { UNKNOWN, NYX, PLAIN }

    var rules: WatchRules = WatchRules.DEFAULT

    var mode: Mode = Mode.UNKNOWN
        private set

    val dedupe = SeqDedupe(store)

    // Quiet-hours accumulation
    private val held = HashMap<AlertKind, Int>()
    // Keyword burst state per player, in seconds.
    private class Burst(
        val key: String,
        val audibleSec: Long,
        var count: Int,
        var lastSec: Long,
        var postedSec: Long,
    ) {
        /** The most recently built alert for this burst, not yet posted. */
        var latest: Alert? = null
        var postedCount = 1
    }
    private val keywordBursts = HashMap<String, Burst>()
    private val recentChat = LinkedHashSet<String>()   // PLAIN-mode dedupe
    private val pendingChat = ArrayList<ChatMessage>() // buffered while UNKNOWN
    private var connectSeq: Long = -1

    /**
     * Plain-mode chat alerts produced from the buffered pending chat once the
     * capability outcome resolves. The caller must drain this via
     * [takeBufferedChatAlerts] and show them — they were produced inside
     * [onPluginDetected] and do not flow back through a return value.
     */
    var bufferedChatAlerts: List<Alert> = emptyList()
        private set

    private val nowSec: Long
        get() = nowMs() / 1000

    // ----------------------------------------------------------------- ingress

    fun onCatchUp(events: List<NyxEvent>): Output {
        // Sorted before dedupe so an out-of-order replay is offered to the cursor in seq order.
        val ordered = events.sortedBy { it.seq }.filter { dedupe.accept(it.seq) }
        // && binds tighter than ||, so this reads (config-set audit) or any hello.
        val needsReload = ordered.any { it.type == "audit" && it.str("command").trim().contains("nyx.config.set") || it.type == "hello" }
        val heartbeat = ordered.lastOrNull { it.type == "heartbeat" }
        val alerts = ordered.mapNotNull { AlertRules.alertFor(it, rules, serverName(), dateLabel) }
        if (alerts.isEmpty()) return Output(reloadConfig = needsReload, heartbeat = heartbeat)
        // During quiet hours the catch-up plan is skipped; deliver counts the non-exempt alerts
        // for the later summary.
        if (isQuiet()) return Output(deliver(alerts), reloadConfig = needsReload, heartbeat = heartbeat)
        val plan = CatchUp.plan(alerts, nowSec)
        val out = ArrayList<Alert>()
        if (plan.summarised.isNotEmpty()) out.add(summaryAlert(plan.summarised, duringQuiet = false))
        out.addAll(plan.individual)
        return Output(deliver(out), reloadConfig = needsReload, heartbeat = heartbeat)
    }

    fun onChat(chat: ChatMessage): Output = when (mode) {
        Mode.NYX -> Output() // the live stream owns alerting
        Mode.UNKNOWN -> {
            // At most 20 messages are buffered; later ones are dropped until the mode resolves.
            if (pendingChat.size < 20) pendingChat.add(chat)
            Output()
        }
        Mode.PLAIN -> {
            val a = AlertRules.alertForChat(chat, rules, nowSec) ?: return Output()
            if (!recentChat.add(a.key)) Output()
            else {
                // Insertion order makes first() the oldest key, so the set keeps the 64 most
                // recent.
                while (recentChat.size > 64) recentChat.remove(recentChat.first())
                Output(deliver(listOf(a)))
            }
        }
    }

    fun onConnected() {
        // Cursor at connect time; onPluginDetected compares the probe's seq against it.
        connectSeq = dedupe.lastSeq
    }

    /** WS dropped: fall back to capability determination on the next connect. */
    fun onDisconnected() {
        mode = Mode.UNKNOWN
        pendingChat.clear()
    }

    fun onLiveEvent(e: NyxEvent): Output {
        // Any live event proves the plugin is present, so buffered chat is discarded.
        if (mode != Mode.NYX) { mode = Mode.NYX; pendingChat.clear() }
        // Heartbeats are checked with persist = false.
        val novel = dedupe.accept(e.seq, persist = e.type != "heartbeat")
        if (!novel) return Output()
        return when (e.type) {
            "heartbeat" -> Output(heartbeat = e)
            "hello" -> Output(reloadConfig = true)
            "audit" -> Output(reloadConfig = e.str("command").trim().contains("nyx.config.set"))
            else -> Output(deliver(listOfNotNull(AlertRules.alertFor(e, rules, serverName(), dateLabel))))
        }
    }

    /** Returns the seq to replay missed events after (`nyx.events.since`), or null when there is none. */
    fun onPluginDetected(version: PluginVersion?): Long? {
        if (version == null) {
            // Mode must be PLAIN before the replay, or onChat would put the messages back into
            // pendingChat.
            mode = Mode.PLAIN
            val buffered = pendingChat.toList()
            pendingChat.clear()
            val out = ArrayList<Alert>()
            for (c in buffered) out += onChat(c).alerts
            bufferedChatAlerts = out
            return null
        }
        mode = Mode.NYX
        pendingChat.clear()
        val start = connectSeq
        return when {
            start < 0 -> {
                // No connect cursor recorded: take the probe's seq as the
                // boundary and never wait.
                dedupe.advanceTo(version.seq)
                null
            }
            // A lower seq than the connect cursor means the server restarted,
            // so realign instead of stalling.
            version.seq < start -> { dedupe.reset(version.seq); connectSeq = version.seq; null }
            // No missed frames.
            version.seq == start -> null
            else -> start
        }
    }

    /** Inject a client-side alert through the normal delivery gate. */
    fun onSynthetic(alert: Alert): Output = Output(deliver(listOf(alert)))

    fun takeBufferedChatAlerts(): List<Alert> {
        // Take and clear, so each buffered batch is handed out once.
        val out = bufferedChatAlerts
        bufferedChatAlerts = emptyList()
        return out
    }

    /** Periodic check: release a quiet-hours summary once quiet ends. */
    fun tick(): Output {
        val out = ArrayList<Alert>()
        // Release keyword-burst updates accumulated while muted or throttled.
        if (!isQuiet()) {
            for (burst in keywordBursts.values) {
                val alert = burst.latest ?: continue
                // Posts only when keywords arrived since the last post and the update throttle has
                // elapsed.
                if (burst.count > burst.postedCount && nowSec - burst.postedSec >= KEYWORD_UPDATE_SEC) {
                    out.add(markPosted(burst, alert))
                }
            }
        }
        // Release the summary of alerts held during quiet hours.
        if (held.isNotEmpty() && !isQuiet()) {
            // Copied before clearing, since the summary is built after held is emptied.
            val counts = HashMap(held)
            held.clear(); saveHeld()
            out.add(summaryAlert(counts, duringQuiet = true))
        }
        return Output(out)
    }

    fun isQuiet(): Boolean = rules.quiet.isQuiet(nowMs())

    // ----------------------------------------------------------------- internals

    private fun deliver(input: List<Alert>): List<Alert> {
        if (input.isEmpty()) return input
        // Fold keyword bursts; an alert still accumulating comes back null.
        val alerts = input.mapNotNull { foldKeyword(it) }
        if (alerts.isEmpty()) return alerts
        // During quiet hours only exempt kinds pass; the rest are counted for
        // the later summary.
        if (!isQuiet()) return alerts
        return alerts.filter { a ->
            when {
                a.kind.quietExempt -> true
                // SUMMARY alerts are dropped during quiet, not counted, so summaries never count
                // themselves.
                a.kind != AlertKind.SUMMARY -> { held[a.kind] = (held[a.kind] ?: 0) + 1; false }
                else -> false
            }
        }.also { saveHeld() }
    }

    /**
     * Fold keyword alerts by (player, audible throttle window). Returns the
     * alert that should be posted now, or null while an update is still being
     * accumulated.
     */
    private fun foldKeyword(a: Alert): Alert? {
        val playerId = a.playerId
        // Alerts without a player are never folded.
        if (a.kind != AlertKind.KEYWORD || playerId == null) return a
        val now = a.ts
        val state = keywordBursts[playerId]
        // A burst continues while keywords arrive within KEYWORD_BURST_SEC of
        // the last one or within KEYWORD_COOLDOWN_SEC of its start; otherwise a
        // new burst starts and the alert passes unchanged.
        if (
            state == null ||
            (now - state.lastSec > KEYWORD_BURST_SEC && now - state.audibleSec >= KEYWORD_COOLDOWN_SEC)
        ) {
            // Windows use the alert's ts, while postedSec uses the wall clock for the update
            // throttle.
            keywordBursts[playerId] = Burst(a.key, now, 1, now, nowSec)
            // Beyond 256 players, the burst with the oldest lastSec is evicted.
            if (keywordBursts.size > 256) keywordBursts.entries.minByOrNull { it.value.lastSec }?.key?.let(keywordBursts::remove)
            return a
        }
        // Example: burst starts at 0, keyword at 200. The gap exceeds 120 but 200 is under 600, so
        // it folds as count 2. lastSec never moves backwards.
        state.count++
        state.lastSec = maxOf(state.lastSec, now)
        // Minutes spanned by the burst, at least one.
        val minutes = ((state.lastSec - state.audibleSec + 59) / 60).coerceAtLeast(1L)
        // Minutes round up: a span of 61 s gives 2, and 0 s gives 1. The burst's first key is
        // reused so updates replace the same alert.
        val folded = a.copy(
            key = state.key,
            body = Copy.keywordBurst(a.body, state.count, minutes),
            silent = true,
        )
        state.latest = folded
        // A throttled update stays in latest for tick to release.
        return if (nowSec - state.postedSec >= KEYWORD_UPDATE_SEC) markPosted(state, folded) else null
    }

    private fun markPosted(b: Burst, alert: Alert): Alert {
        // Recording the count means tick reposts only after the burst grows again.
        b.postedSec = nowSec; b.postedCount = b.count; b.latest = null
        return alert
    }

    /** Persists the quiet-hours accumulator, or clears it when empty. */
    private fun saveHeld() {
        store.put(
            HELD_KEY,
            held.entries.joinToString(",") { "${it.key.name}=${it.value}" }.ifEmpty { null },
        )
    }

    private fun summaryAlert(counts: Map<AlertKind, Int>, duringQuiet: Boolean): Alert {
        val text = Copy.summary(counts, duringQuiet)
        // Pure-report digests open the report queue, everything else the dashboard.
        val reportsOnly = counts.keys.all { it == AlertKind.REPORT }
        return Alert(
            AlertKind.SUMMARY,
            seq = null,
            playerId = null,
            ts = nowSec,
            title = text.title,
            body = text.body,
            deepLink = if (reportsOnly) "nyxcontrol://reports" else DeepLinks.HOME,
            key = "summary",
        )
    }

    data class Output(
        val alerts: List<Alert> = emptyList(),
        val reloadConfig: Boolean = false,
        val heartbeat: NyxEvent? = null,
    )

    companion object {
        const val KEYWORD_BURST_SEC = 120L
        // Minimum seconds between posted updates of one burst.
        const val KEYWORD_UPDATE_SEC = 15L
        // Seconds after a burst's start during which later keywords still fold into it.
        const val KEYWORD_COOLDOWN_SEC = 600L
        const val HELD_KEY = "held"
    }

    init {
        // Restore the quiet-hours accumulator persisted as "KIND=count,KIND=count".
        store.get(HELD_KEY)?.split(',')?.forEach { pair ->
            val parts = pair.split('=')
            val kind = parts.getOrNull(0)?.let { n -> AlertKind.values().find { it.name == n } }
            val n = parts.getOrNull(1)?.toIntOrNull()
            // Unknown kinds, malformed pairs and non-positive counts are skipped.
            if (kind != null && n != null && n > 0) held[kind] = n
        }
    }
}
