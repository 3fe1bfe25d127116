package dev.luna.nyxwatch

import android.content.Context

import dev.luna.nyxwatch.core.KeyValueStore

/**
 * The watch's [KeyValueStore] on private SharedPreferences. The service's engine, dedupe and down
 * tracker keep their state here, beside the [enabled] and [unpaired] flags.
 */
class PrefsStore(context: Context) : KeyValueStore {
  private val prefs = context.applicationContext.getSharedPreferences("nyx_watch", Context.MODE_PRIVATE)

  override fun get(key: String): String? = prefs.getString(key, null)

  override fun put(key: String, value: String?) {
    val edit = prefs.edit()
    if (value == null) edit.remove(key) else edit.putString(key, value)
    edit.apply()
  }

  /** The user wants the watch running. */
  var enabled: Boolean
    get() = get("enabled") == "true"
    set(value) = put("enabled", if (value) "true" else null)

  /** The relay no longer accepts this device. */
  var unpaired: Boolean
    get() = get("unpaired") == "true"
    set(value) = put("unpaired", if (value) "true" else null)
}
