package dev.luna.nyxwatch

import android.content.Context

import java.io.File

/** The saved [WatchConfig], as [WatchConfig.toJson] in the app's private no-backup storage. */
object SecureConfig {
  private fun file(ctx: Context) = File(ctx.noBackupFilesDir, "nyx_watch_config.json")

  /** The saved config, or null when there is none or it can't be read. */
  fun load(ctx: Context): WatchConfig? = try {
    file(ctx).takeIf { it.isFile }?.readText()?.let { WatchConfig.fromJson(it) }
  } catch (e: Exception) {
    null
  }

  fun save(ctx: Context, config: WatchConfig) {
    val tmp = File(ctx.noBackupFilesDir, "nyx_watch_config.json.tmp")
    tmp.writeText(config.toJson())
    if (!tmp.renameTo(file(ctx))) throw IllegalStateException("could not store the watch config")
  }

  fun clear(ctx: Context) {
    file(ctx).delete()
  }
}
