/*
 * A plain stand-in for the relay and the game server's plugin, which run elsewhere. Not part of
 * the app: it plays the far end of the watch's connection on 127.0.0.1 for tests and for a person
 * trying the app. This file: the relay's device socket (/v1/device, auth, ready, close codes) and
 * the plugin behind it (Noise KK responder, session hello, answers from a small state, events,
 * chat and console lines handed to it one line at a time by handle()).
 */
package dev.luna.relaystandin

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(val settings: Settings = Settings()) : Closeable {

    data class Settings(
        /** The address the socket listens on. */
        val host: String = "127.0.0.1",
        /** 0 takes any free port. */
        val port: Int = 0,
        /** Read the pairing from here when the file exists; otherwise make one and save it here. Null: a fresh pairing. */
        val pairingFile: File? = null,
        /** The host written into relayUrl when the device reaches this one by another name (10.0.2.2 from an emulator). */
        val urlHost: String? = null,
        val serverName: String = "Stand-in server",
        val role: String = "owner",
        val pluginVersion: String = "1.4.0",
        val framework: String = "Oxide",
        val maxPlayers: Int = 50,
        val startOnBoot: Boolean = true,
        val log: (String) -> Unit = {},
    )

    data class ReceivedCommand(val id: Long, val cmd: String, val reason: String?)
    data class ReportReply(val reportId: Long, val text: String)

    /** ON: the plugin answers. OFF: a game server without the plugin. OFFLINE: the relay has no plugin to join (4503). */
    enum class PluginMode { ON, OFF, OFFLINE }

    private enum class Phase { AUTH, HANDSHAKE, OPEN, GONE }

    private class Player(val name: String, val sinceMs: Long)

    val pairing: StandInPairing = StandInPairing.readOrMake(settings.pairingFile)
    private val server = MockWebServer()
    private val lock = java.lang.Object()

    private val events = ArrayList<JSONObject>()
    private var lastSeq = 0L
    private val players = LinkedHashMap<String, Player>()
    private val reports = HashSet<Long>()
    private val commands = ArrayList<ReceivedCommand>()
    private val replies = ArrayList<ReportReply>()
    private var role = settings.role
    private var revoked = false
    private var fps = 60.0
    private var restarting = false
    private val startedMs = System.currentTimeMillis()
    private var link: Link? = null
    private var sessions = 0

    var pluginMode: PluginMode = PluginMode.ON
        get() = synchronized(lock) { field }
        set(value) = synchronized(lock) { field = value }

    /** What `nyx.config.get` answers. */
    var rulesJson: String = DEFAULT_RULES
        get() = synchronized(lock) { field }
        set(value) = synchronized(lock) { field = JSONObject(value).toString() }

    fun start(): RelayStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath == "/v1/device") {
                    MockResponse.Builder().webSocketUpgrade(Link()).build()
                } else {
                    MockResponse.Builder().code(404).body("not found").build()
                }
        }
        server.start(InetAddress.getByName(settings.host), settings.port)
        settings.log("listening on ${relayUrl()}/v1/device")
        return this
    }

    val port: Int get() = server.port

    fun relayUrl(): String = "ws://${settings.urlHost ?: settings.host}:$port"

    fun configMap(): Map<String, Any?> = pairing.configMap(relayUrl(), settings.serverName, settings.startOnBoot)

    fun configJson(): String = JSONObject(configMap()).toString()

    override fun close() = server.close()

    /** Every command the device sent, in order. */
    fun receivedCommands(): List<ReceivedCommand> = synchronized(lock) { commands.toList() }

    /** The `nyx.report.reply` texts the plugin accepted, decoded. */
    fun reportReplies(): List<ReportReply> = synchronized(lock) { replies.toList() }

    /** How many sessions have opened (handshake done, hello sent) since start. */
    val sessionsOpened: Int get() = synchronized(lock) { sessions }

    val deviceOpen: Boolean get() = synchronized(lock) { link?.phase == Phase.OPEN }

    /** The first received command starting with [prefix], waiting up to [timeoutMs] for it. */
    fun awaitCommand(prefix: String, timeoutMs: Long = 5000): ReceivedCommand? =
        awaitValue(timeoutMs) { commands.firstOrNull { it.cmd.startsWith(prefix) } }

    /** Waits until [count] sessions have opened in all. */
    fun awaitSessions(count: Int, timeoutMs: Long = 5000): Boolean = awaitValue(timeoutMs) { if (sessions >= count) true else null } ?: false

    private fun <T> awaitValue(timeoutMs: Long, probe: () -> T?): T? = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        var value = probe()
        while (value == null) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
            value = probe()
        }
        value
    }

    /** Records a plugin event with the next seq, and sends it when a session is open. Returns its seq. */
    fun sendEvent(type: String, data: JSONObject): Long = synchronized(lock) {
        require(type.length in 1..64) { "an event type is 1 to 64 characters" }
        check(pluginMode == PluginMode.ON) { "the plugin is ${pluginMode.name.lowercase()}: no events" }
        val seq = ++lastSeq
        val env = JSONObject().put("v", 1).put("seq", seq).put("t", type)
            .put("ts", System.currentTimeMillis() / 1000).put("d", data)
        events += env
        when (type) {
            "connect" -> players[data.optString("userId")] = Player(data.optString("name"), System.currentTimeMillis())
            "disconnect" -> players.remove(data.optString("userId"))
            "report" -> if (data.has("id")) reports += data.optLong("id")
            "heartbeat" -> fps = data.optDouble("fps", fps)
        }
        sealToDevice(JSONObject().put("t", "event").put("e", env))
        seq
    }

    /**
     * One line of operator input, as a person types it. Returns what happened, for the person;
     * throws IllegalArgumentException / IllegalStateException for input it cannot act on.
     */
    fun handle(line: String): String = synchronized(lock) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return ""
        val word = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        val args = if (rest.isEmpty()) emptyList() else rest.split(Regex("\\s+"))
        when (word) {
            "event" -> {
                val type = rest.substringBefore(' ')
                val json = rest.substringAfter(' ', "").trim().ifEmpty { "{}" }
                val seq = sendEvent(type, JSONObject(json))
                "event $seq $type ${if (deviceOpen) "sent" else "kept for nyx.events.since"}"
            }
            "chat" -> {
                require(args.size >= 2) { "chat <name> <text>" }
                val name = args[0]
                val message = rest.substringAfter(' ').trim()
                val userId = players.entries.firstOrNull { it.value.name == name }?.key
                    ?: ("7656119" + (name.hashCode().toLong() and 0xffffffffL).toString().padStart(10, '0'))
                val chatLine = JSONObject().put("Channel", 0).put("Message", message).put("UserId", userId)
                    .put("Username", name).put("Color", "#5af").put("Time", System.currentTimeMillis() / 1000)
                val sent = sealToDevice(JSONObject().put("t", "chat").put("msg", chatLine.toString()))
                val seq = if (pluginMode == PluginMode.ON) {
                    sendEvent("chat", JSONObject().put("userId", userId).put("name", name).put("message", message))
                } else null
                "chat ${if (sent) "sent" else "not sent (no session)"}${seq?.let { ", event $it" } ?: ""}"
            }
            "console" -> {
                require(rest.isNotEmpty()) { "console <line>" }
                if (Regex("restarting in \\d+", RegexOption.IGNORE_CASE).containsMatchIn(rest)) restarting = true
                if (rest.contains("restart interrupted", ignoreCase = true)) restarting = false
                val sent = sealToDevice(JSONObject().put("t", "console").put("type", "Generic").put("msg", rest))
                if (sent) "console sent" else "console not sent (no session)"
            }
            "heartbeat" -> {
                val f = args.getOrNull(0)?.toDouble() ?: fps
                val p = args.getOrNull(1)?.toInt() ?: players.size
                "heartbeat event ${sendEvent("heartbeat", JSONObject().put("fps", f).put("players", p))}"
            }
            "bye" -> {
                val code = args.getOrNull(0) ?: throw IllegalArgumentException("bye revoked | bye role_changed [role]")
                if (code == "revoked") revoked = true
                if (code == "role_changed") args.getOrNull(1)?.let { role = it }
                if (sealToDevice(JSONObject().put("t", "bye").put("code", code))) "bye $code sent" else "bye not sent (no session)"
            }
            "close" -> {
                val code = args.getOrNull(0)?.toInt() ?: throw IllegalArgumentException("close <code> [reason]")
                val ws = link?.ws ?: return "no device socket"
                ws.close(code, args.drop(1).joinToString(" ").ifEmpty { null })
                "closing with $code"
            }
            "drop" -> {
                val l = link ?: return "no device socket"
                (l.ws as? RealWebSocket)?.failWebSocket(IOException("dropped by the stand-in"), null)
                l.gone("dropped")
                "dropped"
            }
            "rules" -> {
                rulesJson = rest
                if (pluginMode == PluginMode.ON) sendEvent("audit", JSONObject().put("command", "nyx.config.set").put("by", "stand-in"))
                "rules set"
            }
            "plugin" -> {
                pluginMode = PluginMode.valueOf(rest.uppercase())
                if (pluginMode == PluginMode.OFFLINE) link?.ws?.close(4503, "plugin offline")
                "plugin ${pluginMode.name.lowercase()}"
            }
            "status" -> "device ${link?.phase?.name?.lowercase() ?: "none"}, sessions $sessions, last seq $lastSeq, " +
                "players ${players.size}, plugin ${pluginMode.name.lowercase()}, role $role, revoked $revoked, commands ${commands.size}"
            "help" -> HELP
            else -> throw IllegalArgumentException("unknown input \"$word\"; type help")
        }
    }

    /** Seals [message] to the open session; false when there is none. Call with the lock held. */
    private fun sealToDevice(message: JSONObject): Boolean {
        val l = link?.takeIf { it.phase == Phase.OPEN } ?: return false
        l.sendData(l.transport!!.encrypt(message.toString().toByteArray(Charsets.UTF_8)))
        return true
    }

    private fun answer(cmd: String): JSONObject {
        val parts = cmd.trim().split(' ')
        val verb = parts[0]
        val args = parts.drop(1)
        fun reply(msg: Any): JSONObject = JSONObject().put("t", "reply").put("type", "Generic").put("msg", msg.toString())
        fun refuse(code: String, detail: String) = JSONObject().put("t", "error").put("code", code).put("detail", detail)
        if (verb.startsWith("nyx.") && pluginMode != PluginMode.ON) return reply("Unknown command: $verb")
        return when (verb) {
            "nyx.version" -> reply(
                JSONObject().put("version", settings.pluginVersion).put("protocol", 1)
                    .put("framework", settings.framework).put("seq", lastSeq),
            )
            "nyx.config.get" -> reply(rulesJson)
            "nyx.events.since" -> {
                val since = args.getOrNull(0)?.toLongOrNull()
                val limit = args.getOrNull(1)?.toIntOrNull()
                if (since == null || limit == null || limit < 1) return refuse("bad_request", "nyx.events.since <seq> <limit>")
                val after = events.filter { it.getLong("seq") > since }
                reply(JSONObject().put("events", JSONArray(after.take(limit))).put("more", after.size > limit))
            }
            "serverinfo" -> reply(
                JSONObject().put("Hostname", settings.serverName).put("MaxPlayers", settings.maxPlayers)
                    .put("Players", players.size).put("Queued", 0).put("Joining", 0).put("EntityCount", 12000)
                    .put("Framerate", fps).put("Memory", 4096).put("Uptime", (System.currentTimeMillis() - startedMs) / 1000)
                    .put("Map", "Procedural Map").put("Restarting", restarting),
            )
            "playerlist" -> reply(
                JSONArray(players.map { (id, p) ->
                    JSONObject().put("SteamID", id).put("DisplayName", p.name).put("Ping", 40)
                        .put("ConnectedSeconds", (System.currentTimeMillis() - p.sinceMs) / 1000)
                }),
            )
            "nyx.report.reply", "nyx.report.read" -> {
                val id = args.getOrNull(0)?.toLongOrNull() ?: return refuse("bad_request", "$verb <id>")
                if (id !in reports) return reply(JSONObject().put("error", "no report $id"))
                if (verb == "nyx.report.reply") {
                    val text = try {
                        String(StandInPairing.unb64u(args.getOrNull(1) ?: ""), Charsets.UTF_8)
                    } catch (e: IllegalArgumentException) {
                        return refuse("bad_request", "the reply text is not base64url")
                    }
                    replies += ReportReply(id, text)
                }
                reply(JSONObject().put("ok", true).put("id", id))
            }
            else -> refuse("forbidden", "$verb is not allowed for this device")
        }
    }

    /** One device socket at /v1/device, from upgrade to close. */
    private inner class Link : WebSocketListener() {
        var ws: WebSocket? = null
        var phase = Phase.AUTH
        var responder: KKResponder? = null
        var transport: StandInTransport? = null

        fun sendData(d: ByteArray) {
            ws?.send(JSONObject().put("t", "data").put("d", StandInPairing.b64u(d)).toString())
        }

        /** Closes with a relay code. Call with the lock held. */
        fun closeWith(code: Int, reason: String) {
            settings.log("closing the device socket: $code $reason")
            ws?.close(code, reason)
            gone("closed $code")
        }

        fun gone(why: String) = synchronized(lock) {
            if (phase == Phase.GONE) return
            phase = Phase.GONE
            if (link === this) link = null
            settings.log("device socket gone: $why")
            lock.notifyAll()
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            ws = webSocket
            if (phase == Phase.GONE) return
            try {
                onText(text)
            } catch (e: Exception) {
                settings.log("protocol error: $e")
                closeWith(4400, "protocol")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone("the device closed with $code")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone("closed $code")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone("failed: $t")

        private fun onText(text: String) {
            val frame = JSONObject(text)
            when (frame.optString("t")) {
                "ping" -> if (phase != Phase.AUTH) ws?.send("""{"t":"pong"}""") else closeWith(4400, "ping before auth")
                "auth" -> if (phase == Phase.AUTH) auth(frame, text.length) else closeWith(4400, "second auth")
                "data" -> {
                    val d = StandInPairing.unb64u(frame.getString("d"))
                    when (phase) {
                        Phase.HANDSHAKE -> handshake(d)
                        Phase.OPEN -> fromDevice(JSONObject(String(transport!!.decrypt(d), Charsets.UTF_8)))
                        else -> closeWith(4400, "data before auth")
                    }
                }
                else -> closeWith(4400, "unknown frame")
            }
        }

        private fun auth(frame: JSONObject, size: Int) {
            if (size > 4096 || frame.optInt("v") != 1) return closeWith(4400, "bad auth")
            if (frame.optString("server") != pairing.serverId || frame.optString("device") != pairing.deviceId) {
                return closeWith(4404, "unknown pair")
            }
            if (frame.optString("token") != pairing.token || revoked) return closeWith(4401, "unauthorized")
            if (pluginMode == PluginMode.OFFLINE) return closeWith(4503, "plugin offline")
            link?.takeIf { it !== this }?.closeWith(4409, "replaced")
            link = this
            phase = Phase.HANDSHAKE
            responder = KKResponder(pairing.prologue(), pairing.pluginKey, pairing.deviceKey.publicBytes)
            ws?.send(JSONObject().put("t", "ready").put("v", 1).put("server", pairing.serverId).put("plugin", true).toString())
            settings.log("device authenticated; ready sent")
        }

        private fun handshake(message1: ByteArray) {
            val hs = responder!!
            val request = JSONObject(String(hs.readMessage1(message1), Charsets.UTF_8))
            require(request.optInt("v") == 1) { "unknown session request" }
            val hello = JSONObject().put("v", 1).put("device", pairing.deviceId).put("role", role)
                .put("name", settings.serverName.take(32)).put("plugin", settings.pluginVersion)
            val (message2, tr) = hs.writeMessage2(hello.toString().toByteArray(Charsets.UTF_8))
            sendData(message2)
            responder = null
            transport = tr
            phase = Phase.OPEN
            sessions++
            settings.log("session $sessions open as $role")
            lock.notifyAll()
        }

        private fun fromDevice(msg: JSONObject) {
            when (msg.optString("t")) {
                "cmd" -> {
                    val id = msg.getLong("id")
                    val cmd = msg.getString("cmd")
                    commands += ReceivedCommand(id, cmd, if (msg.has("reason")) msg.getString("reason") else null)
                    lock.notifyAll()
                    settings.log("command $id: $cmd")
                    sealToDevice(answer(cmd).put("id", id))
                }
                "ping" -> sealToDevice(JSONObject().put("t", "pong").put("id", msg.getLong("id")))
                else -> settings.log("ignored app message ${msg.optString("t")}")
            }
        }
    }

    companion object {
        val DEFAULT_RULES: String = JSONObject()
            .put("push", JSONObject().put("report", true).put("keyword", true).put("watched", true).put("health", true)
                .put("down", true).put("plugin_error", true).put("ban", false).put("wipe", true))
            .put("quietHours", JSONObject().put("enabled", false).put("from", "01:00").put("to", "08:00").put("tz", "Europe/London"))
            .put("keywords", JSONArray(listOf("admin", "cheater", "hack", "hacker", "aimbot")))
            .put("thresholds", JSONObject().put("fpsBelow", 25))
            .toString()

        val HELP = """
            event <type> <data JSON>   a plugin event with the next seq, e.g. event report {"id":7,"reporterName":"Ann","targetName":"Bob"}
                                       (connect/disconnect {"userId","name"} keep the player list; kept for nyx.events.since when no session is open)
            chat <name> <text>         a chat line (and the plugin's chat event)
            console <line>             a console line, e.g. console Restarting in 60 seconds
            heartbeat [fps] [players]  a heartbeat event
            bye revoked | bye role_changed [role]
            close <code> [reason]      the relay closes the socket, e.g. close 4401, close 4429, close 4503
            drop                       the socket drops without a close
            rules <JSON>               what nyx.config.get answers (and an audit event)
            plugin on|off|offline      off: no plugin on the game server; offline: the relay closes 4503
            status | help | quit
        """.trimIndent()
    }
}
