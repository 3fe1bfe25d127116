package dev.luna.nyxwatch

import dev.luna.nyxwatch.core.DeepLinks
import dev.luna.nyxwatch.core.Redactor
import dev.luna.nyxwatch.core.RelayCredentials
import dev.luna.nyxwatch.core.RelayEndpoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay this watch is paired to: the relay URL, the IDs and secrets checked via
 * [RelayCredentials], and the keyword list.
 */
data class WatchConfig(
    /** User-facing label for this relay/server. */
    val name: String,
    val relayUrl: String,
    val serverId: String,
    val deviceId: String,
    val token: String,
    val pluginKey: String,
    val noiseKey: String,
    val keywords: List<String>,
    /** Start this relay's connection automatically. */
    val startOnBoot: Boolean,
    /** The relay admin's name; empty when not provided. */
    val adminName: String = "",
    /** Marks the connection as read-only. */
    val liveReadOnly: Boolean = false,
    /** Opaque relay-owned id for the saved profile this server belongs to; empty when not provided. */
    val profileId: String = "",
) {
    /** Checks and decodes the secrets/keys. */
    fun credentials(): RelayCredentials =
        RelayCredentials.parse(serverId, deviceId, token, pluginKey, noiseKey)

    /** [name] for display, falling back so an unset name never renders blank. */
    fun displayName(): String = name.trim().ifEmpty { "Server" }

    /** Redacts this relay's credentials out of any log line. */
    fun redactor(): Redactor = Redactor(listOf(token, noiseKey))

    /** The device socket URL, or the relay URL when none can be built. */
    fun socketUrl(): String = RelayEndpoint.deviceUrl(relayUrl) ?: relayUrl

    /** Serialises for the on-device store. */
    fun toJson(): String {
        // Writes "v" as 2, the only version fromJson accepts, so a saved config reads back.
        return JSONObject()
            .put("v", 2)
            .put("name", name)
            .put("relayUrl", relayUrl)
            .put("serverId", serverId)
            .put("deviceId", deviceId)
            .put("token", token)
            .put("pluginKey", pluginKey)
            .put("noiseKey", noiseKey)
            .put("keywords", JSONArray(keywords))
            .put("startOnBoot", startOnBoot)
            .put("adminName", adminName)
            .put("liveReadOnly", liveReadOnly)
            .put("profileId", profileId)
            .toString()
    }

    /**
     * Lists only identifiers, so the token and keys stay out of the text a data class would
     * otherwise print.
     */
    override fun toString(): String =
        "WatchConfig(name=$name, relay=$relayUrl, server=$serverId, device=$deviceId)"

    companion object {
        /**
         * Decodes a stored config. Returns null on ANY problem.
         * Only the v:2 format is accepted; any other version is treated as absent.
         */
        fun fromJson(s: String): WatchConfig? {
            return try {
                val o = JSONObject(s)
                // A record without "v" counts as version 1 and is rejected below.
                val ver = o.optInt("v", 1)
                if (ver != 2) return null
                val kwArr = o.optJSONArray("keywords")
                // Non-string entries are dropped; a missing array gives null, which fromMap turns
                // into an empty list.
                val kw = kwArr?.let { a -> (0 until a.length()).mapNotNull { a.opt(it) as? String } }
                fromMap(
                    mapOf(
                        "name" to o.optString("name", ""),
                        "relayUrl" to o.opt("relayUrl"),
                        "serverId" to o.opt("serverId"),
                        "deviceId" to o.opt("deviceId"),
                        "token" to o.opt("token"),
                        "pluginKey" to o.opt("pluginKey"),
                        "noiseKey" to o.opt("noiseKey"),
                        "keywords" to kw,
                        "startOnBoot" to o.optBoolean("startOnBoot", true),
                        "adminName" to o.optString("adminName", ""),
                        "liveReadOnly" to o.optBoolean("liveReadOnly", false),
                        "profileId" to o.optString("profileId", ""),
                    ),
                    deriveKey = false,
                )
            } catch (e: Exception) {
                // Any exception gives null: malformed JSON, a bad relay URL, failed credential
                // checks, or a null assertion in fromMap.
                null
            }
        }

        /**
         * Builds a config from a map of fields.
         * Throws [IllegalArgumentException] when the relay URL is not a valid relay address.
         * When [deriveKey] is true the credentials are fully parsed; otherwise they are
         * only validated.
         */
        fun fromMap(m: Map<String, Any?>, deriveKey: Boolean = true): WatchConfig {
            // The normalised form is what gets stored, so toJson writes it rather than the raw
            // input.
            val relayUrl = RelayEndpoint.normalise(m["relayUrl"] as? String)
                ?: throw IllegalArgumentException("relayUrl must be a wss:// relay address")
            // A missing or non-string field becomes null here, and its non-null assertion below
            // throws if the checks let it through.
            val serverId = m["serverId"] as? String
            val deviceId = m["deviceId"] as? String
            val token = m["token"] as? String
            val pluginKey = m["pluginKey"] as? String
            val noiseKey = m["noiseKey"] as? String

            // Called only for its checks; the return value is not kept.
            if (deriveKey) {
                RelayCredentials.parse(serverId, deviceId, token, pluginKey, noiseKey)
            } else {
                RelayCredentials.validate(serverId, deviceId, token, pluginKey, noiseKey)
            }

            // Entries are trimmed, and blanks and non-strings are dropped, so [" a ", "", 3]
            // becomes ["a"].
            val kw = (m["keywords"] as? List<*>)
                ?.mapNotNull { (it as? String)?.trim()?.takeIf(String::isNotEmpty) }
                ?: emptyList()

            // The name and admin name are trimmed and capped at 64 characters. startOnBoot is true
            // when it is absent or not a Boolean.
            return WatchConfig(
                name = (m["name"] as? String)?.trim()?.take(64).orEmpty(),
                relayUrl = relayUrl,
                serverId = serverId!!,
                deviceId = deviceId!!,
                token = token!!,
                pluginKey = pluginKey!!,
                noiseKey = noiseKey!!,
                keywords = kw,
                startOnBoot = m["startOnBoot"] as? Boolean ?: true,
                adminName = (m["adminName"] as? String)?.trim()?.take(64).orEmpty(),
                liveReadOnly = m["liveReadOnly"] as? Boolean ?: false,
                profileId = DeepLinks.cleanProfileId((m["profileId"] as? String).orEmpty()),
            )
        }
    }
}
