package dev.luna.nyxwatch.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fail-closed parser for the daemon's event envelopes.
 *
 * Every envelope either decodes to a [NyxEvent] or is rejected, never partially decoded.
 * [fromObject] is the same parser applied to one already-decoded element of `events[]`. A missing
 * or null required field drops the envelope instead of surfacing a default.
 */
object NyxParser {
    /** Every event type the daemon emits. Unknown types are rejected. */
    val TYPES: Set<String> = setOf(
        "hello", "report", "chat", "connect", "disconnect", "death", "ban", "save", "heartbeat",
        "alert", "plugin_error", "plugin_loaded", "plugin_unloaded", "wipe_detected", "shutdown", "audit",
    )

    /**
     * The `d` fields each type REQUIRES. A required field that is absent or null rejects the
     * envelope; extra fields are allowed on every type.
     */
    private val REQUIRED: Map<String, List<String>> = mapOf(
        "report" to listOf("id", "reporterName", "targetName"),
        "chat" to listOf("userId", "name", "message"),
        "connect" to listOf("userId", "name"),
        "disconnect" to listOf("userId", "name"),
        "ban" to listOf("userId", "name"),
        "heartbeat" to listOf("fps", "players"),
        "alert" to listOf("kind", "value"),
        "plugin_error" to listOf("plugin", "message"),
        "audit" to listOf("command"),
    )

    /**
     * Validate one decoded envelope: [Result.Ok] carries the event, [Result.Fail] names why it was
     * rejected.
     */
    private fun fromJson(o: JSONObject): Result {
        // An unrecognised type (anything outside the vocabulary above) is rejected.
        val t = o.opt("t")
        // The type is checked first, so an unknown type reports unknown_type even when the shape
        // is also wrong.
        val type = (t as? String)?.takeIf { it in TYPES } ?: return Result.Fail("unknown_type")
        // `v` is exactly 1, `seq` a safe non-negative integer, `ts` a finite number.
        StrictJson.integer(o.opt("v"), 1, 1) ?: return Result.Fail("bad_shape")
        // seq stays within 2^53 − 1, the largest integer a double holds exactly, so it survives
        // any double round trip.
        val seq = StrictJson.integer(o.opt("seq"), 0, StrictJson.MAX_SAFE_INTEGER) ?: return Result.Fail("bad_shape")
        val tsRaw = o.opt("ts")
        // Fractional timestamps are truncated toward zero, e.g. 1.9 becomes 1.
        val ts = if (tsRaw is Number && StrictJson.isFiniteNumber(tsRaw)) tsRaw.toLong() else return Result.Fail("bad_shape")
        // `d` must be an object carrying every required field for the type.
        val data = o.opt("d") as? JSONObject ?: return Result.Fail("bad_shape")
        // Types without an entry, such as hello or save, need no data fields beyond d being an
        // object.
        for (k in REQUIRED[type].orEmpty()) {
            // An explicit JSON null counts as missing.
            if (!data.has(k) || data.isNull(k)) return Result.Fail("bad_shape")
        }
        return Result.Ok(NyxEvent(seq = seq, type = type, ts = ts, data = data))
    }

    private sealed class Result {
        data class Ok(val event: NyxEvent) : Result()
        data class Fail(val reason: String) : Result()
    }

    /**
     * Parse one element of `events[]` (already parsed as a [JSONObject]). A malformed or
     * unknown-typed element yields `null`, never an exception.
     */
    fun fromObject(o: JSONObject): NyxEvent? = try {
        (fromJson(o) as? Result.Ok)?.event
    } catch (e: Exception) {
        // Any exception from validation drops the element the same way a rejection does.
        null
    }

    /**
     * Parse an events reply: a bare array, or an object carrying `events`. Malformed elements are
     * skipped by [fromObject]. Only an unparseable reply yields `null`; an empty array parses to an
     * empty list.
     */
    fun parseEventsReply(message: String): List<NyxEvent>? {
        // Only text that StrictJson accepts ever reaches the org.json parsers.
        if (!StrictJson.isValid(message)) return null
        val array = try {
            JSONArray(message)
        } catch (e: Exception) {
            val wrapper = try {
                JSONObject(message)
            } catch (e1: Exception) {
                return null
            }
            // An object without an events array is unparseable, not an empty reply.
            wrapper.optJSONArray("events") ?: return null
        }
        val events = ArrayList<NyxEvent>(array.length())
        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped silently, like rejected envelopes.
            fromObject(array.optJSONObject(index) ?: continue)?.let(events::add)
        }
        return events
    }

    /** Why this envelope would be rejected, or `null` when it is valid. */
    fun rejection(o: JSONObject): String? =
        (fromJson(o) as? Result.Fail)?.reason
}
