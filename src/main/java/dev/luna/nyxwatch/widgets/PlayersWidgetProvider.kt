package dev.luna.nyxwatch.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import dev.luna.nyxwatch.NyxWatchService

/** Home-screen widget rendering the cached player state. */
class PlayersWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // With nothing saved or an unreadable blob, render a stopped placeholder rather than
        // leaving the widget without content.
        val state = WidgetState.load(context) ?: WidgetState("Server", WidgetState.STOPPED, null, null, null, 25.0, 0L, emptyList(), null)
        appWidgetManager.updateAppWidget(appWidgetIds, Widgets.players(context, state))
        // Render the cached state now; a running service refreshes the player list shortly after.
        NyxWatchService.instance?.refreshPlayersSoon()
    }
}
