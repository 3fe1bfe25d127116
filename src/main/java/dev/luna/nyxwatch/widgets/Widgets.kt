/*
 * Builds the views for two home-screen widget layouts, a status card and a player list, from one
 * WidgetState snapshot and pushes them to every pinned instance. updateAll takes a given or loaded
 * state, or a stopped placeholder when there is none. It looks up the pinned ids for each provider
 * class through ids, then calls status and players to render. Both renderers share dot and time
 * for the status icon and the last-update clock. Each one attaches a tap intent that opens a
 * different screen, and each call rebuilds the views from scratch.
 */
package dev.luna.nyxwatch.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import dev.luna.nyxwatch.Notifier
import dev.luna.nyxwatch.R
import dev.luna.nyxwatch.core.DeepLinks
import java.util.Date

/**
 * Renders and refreshes the home-screen widgets from the latest [WidgetState].
 */
object Widgets {

    private const val TEXT_PRIMARY = 0xFFE6E4EE.toInt()
    private const val TEXT_SECONDARY = 0xFFA9A6B8.toInt()
    private const val ERROR = 0xFFF87171.toInt()
    private const val WARN = 0xFFFBBF24.toInt()

    /**
     * NAME_IDS, PING_IDS and ROW_IDS run in parallel: index i in each names the name text, ping
     * text and container of the same row, so all three must stay five long and in matching order.
     */
    private val NAME_IDS = intArrayOf(
        R.id.nyx_p1_name, R.id.nyx_p2_name, R.id.nyx_p3_name, R.id.nyx_p4_name, R.id.nyx_p5_name,
    )
    private val PING_IDS = intArrayOf(
        R.id.nyx_p1_ping, R.id.nyx_p2_ping, R.id.nyx_p3_ping, R.id.nyx_p4_ping, R.id.nyx_p5_ping,
    )
    private val ROW_IDS = intArrayOf(
        R.id.nyx_p1, R.id.nyx_p2, R.id.nyx_p3, R.id.nyx_p4, R.id.nyx_p5,
    )

    /**
     * Any status other than UP, DOWN or CONNECTING, including STOPPED, falls through to the off
     * dot.
     */
    private fun dot(status: String): Int = when (status) {
        WidgetState.UP -> R.drawable.nyx_widget_dot_ok
        WidgetState.DOWN -> R.drawable.nyx_widget_dot_error
        WidgetState.CONNECTING -> R.drawable.nyx_widget_dot_warn
        else -> R.drawable.nyx_widget_dot_off
    }

    /**
     * Returns an empty array instead of throwing when the manager lookup fails, so callers only
     * need to test isNotEmpty.
     */
    private fun ids(context: Context, cls: Class<out AppWidgetProvider>): IntArray = try {
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, cls))
    } catch (e: Exception) {
        IntArray(0)
    }

    /** Tapping the status widget opens the app. */
    private fun openApp(context: Context): PendingIntent = Notifier.openIntent(
        context,
        uri = DeepLinks.HOME,
        requestCode = 9001,
    )

    /** Tapping the players widget opens the player list. */
    private fun openPlayers(context: Context): PendingIntent = Notifier.openIntent(
        context,
        uri = "nyxcontrol://players",
        requestCode = 9002,
    )

    /**
     * A zero or negative timestamp yields an empty string, which leaves the label blank. Otherwise
     * the clock follows the device's 24-hour setting, giving 13:05 or 1:05 with no AM/PM marker.
     */
    private fun time(context: Context, ms: Long): String {
        if (ms <= 0) return ""
        val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm"
        return DateFormat.format(pattern, Date(ms)).toString()
    }

    /** At least one player widget is pinned right now. */
    fun hasPlayersWidget(context: Context): Boolean =
        ids(context, PlayersWidgetProvider::class.java).isNotEmpty()

    fun players(context: Context, s: WidgetState): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.nyx_widget_players)
        v.setOnClickPendingIntent(android.R.id.background, openPlayers(context))
        v.setImageViewResource(R.id.nyx_dot, dot(s.status))
        v.setTextViewText(R.id.nyx_server, s.serverName)
        v.setTextViewText(R.id.nyx_updated, time(context, s.updatedAtMs))

        // playerCount is preferred, with players as the fallback. The count text is blanked when
        // stopped or when both are null.
        val count = s.playerCount ?: s.players
        val show = s.status != WidgetState.STOPPED && count != null
        v.setTextViewText(
            R.id.nyx_count,
            when {
                !show -> ""
                // "3/50" when a player cap is known, else just the head count.
                s.maxPlayers != null && s.maxPlayers > 0 -> "$count/${s.maxPlayers}"
                else -> count.toString()
            },
        )

        // When stopped, no rows are shown even if top still holds entries; otherwise at most five
        // entries fill the five fixed slots.
        val rows = if (s.status == WidgetState.STOPPED) emptyList() else s.top.take(5)
        // All five slots are visited so that unused ones are set to GONE explicitly rather than
        // left in whatever state the layout gives them.
        for (i in 0 until 5) {
            val row = rows.getOrNull(i)
            v.setViewVisibility(ROW_IDS[i], if (row != null) View.VISIBLE else View.GONE)
            if (row != null) {
                v.setTextViewText(NAME_IDS[i], row.first)
                v.setTextViewText(PING_IDS[i], "${row.second} ms")
            }
        }

        // Footer carries the overflow count or the empty state.
        val shown = count ?: 0
        // Example: a count of 12 with 5 rows gives "+7 more". If the count is below the row count,
        // extra is negative and the footer stays empty.
        val extra = shown - rows.size
        // Branch order matters: the stopped and down messages win over the row-based cases, and
        // "No one online" needs both no rows and a zero or missing count.
        val footer = when {
            s.status == WidgetState.STOPPED -> "Not watching. Open the app to start"
            s.status == WidgetState.DOWN -> "Server down"
            rows.isEmpty() && shown == 0 -> "No one online"
            rows.isEmpty() -> "Loading the player list"
            extra > 0 -> "+$extra more"
            else -> ""
        }
        v.setTextViewText(R.id.nyx_footer, footer)
        // Hiding an empty footer keeps a blank line from taking space under the rows.
        v.setViewVisibility(R.id.nyx_footer, if (footer.isEmpty()) View.GONE else View.VISIBLE)
        v.setTextColor(R.id.nyx_footer, if (s.status == WidgetState.DOWN) ERROR else TEXT_SECONDARY)
        return v
    }

    fun status(context: Context, s: WidgetState): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.nyx_widget_status)
        v.setOnClickPendingIntent(android.R.id.background, openApp(context))
        v.setImageViewResource(R.id.nyx_dot, dot(s.status))
        v.setTextViewText(R.id.nyx_server, s.serverName)
        v.setTextViewText(R.id.nyx_updated, time(context, s.updatedAtMs))

        // UP and CONNECTING share the count display and differ only in caption. Every other status
        // apart from DOWN, including STOPPED, gets the not-watching look.
        when (s.status) {
            WidgetState.UP, WidgetState.CONNECTING -> {
                // Unlike players(), only s.players is read here, not playerCount. For example,
                // players 3 with maxPlayers 50 shows "3/50", and with maxPlayers 0 or null it
                // shows "3".
                val count = s.players
                v.setTextViewText(
                    R.id.nyx_big,
                    when {
                        // "3/50": show the used slots against the cap when present.
                        count != null && s.maxPlayers != null && s.maxPlayers > 0 ->
                            "$count/${s.maxPlayers}"
                        count != null -> count.toString()
                        else -> "--"
                    },
                )
                v.setTextColor(R.id.nyx_big, TEXT_PRIMARY)
                v.setTextViewText(
                    R.id.nyx_caption,
                    if (s.status == WidgetState.CONNECTING) "players, reconnecting" else "players",
                )
            }
            WidgetState.DOWN -> {
                v.setTextViewText(R.id.nyx_big, "Down")
                v.setTextColor(R.id.nyx_big, ERROR)
                // The last-seen text reuses time(), so it matches the format of the updated label.
                v.setTextViewText(
                    R.id.nyx_caption,
                    if (s.updatedAtMs > 0) "last seen ${time(context, s.updatedAtMs)}" else "not answering",
                )
            }
            else -> {
                v.setTextViewText(R.id.nyx_big, "--")
                v.setTextColor(R.id.nyx_big, TEXT_SECONDARY)
                v.setTextViewText(R.id.nyx_caption, "not watching")
            }
        }

        val fps = s.fps
        // FPS shows only when positive and not stopped, and it is rounded for display. For
        // example, 19.6 shows "20 fps" and takes the warning colour because the raw value is
        // compared against fpsWarnBelow.
        if (fps != null && fps > 0 && s.status != WidgetState.STOPPED) {
            v.setTextViewText(R.id.nyx_fps, "${Math.round(fps)} fps")
            v.setTextColor(R.id.nyx_fps, if (fps < s.fpsWarnBelow) WARN else TEXT_PRIMARY)
        } else {
            v.setTextViewText(R.id.nyx_fps, "")
        }
        return v
    }

    /**
     * Push the latest state to every pinned widget. A null [state] shows the
     * stopped look rather than going blank.
     */
    fun updateAll(context: Context, state: WidgetState? = WidgetState.load(context)) {
        // The elvis guard returns quietly if getInstance yields null.
        val manager = AppWidgetManager.getInstance(context) ?: return
        // The fallback is STOPPED with no counts, fps, timestamp or players, so both widgets
        // render their not-watching look.
        val s = state
            ?: WidgetState("Server", WidgetState.STOPPED, null, null, null, 25.0, 0L, emptyList(), null)

        val statusIds = ids(context, StatusWidgetProvider::class.java)
        // The render is skipped when nothing is pinned, and one RemoteViews is applied to every
        // instance of that provider.
        if (statusIds.isNotEmpty()) manager.updateAppWidget(statusIds, status(context, s))

        val playersIds = ids(context, PlayersWidgetProvider::class.java)
        if (playersIds.isNotEmpty()) manager.updateAppWidget(playersIds, players(context, s))
    }
}
