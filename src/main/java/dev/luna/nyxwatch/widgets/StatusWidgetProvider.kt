/*
 * Redraws every status widget instance from the saved WidgetState, or from a stopped placeholder
 * named "Server" with a 25.0 FPS warning level and no players when nothing loads.
 */
package dev.luna.nyxwatch.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen widget rendering the cached widget state. */
class StatusWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val state = WidgetState.load(context) ?: WidgetState("Server", WidgetState.STOPPED, null, null, null, 25.0, 0L, emptyList(), null)
        appWidgetManager.updateAppWidget(appWidgetIds, Widgets.status(context, state))
    }
}
