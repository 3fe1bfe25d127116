package dev.luna.nyxwatch.relay

import dev.luna.nyxwatch.WatchConfig
import dev.luna.nyxwatch.core.AppMessages
import dev.luna.nyxwatch.core.NyxParser
import dev.luna.nyxwatch.core.PluginMessage
import dev.luna.nyxwatch.core.PluginReplies
import dev.luna.nyxwatch.core.RelayDeviceSession
import dev.luna.nyxwatch.core.RelayDeviceSession.Event
import dev.luna.nyxwatch.core.ReportReply
import dev.luna.relaystandin.RelayStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The relay stand-in against the app's own device session (core/), over a real WebSocket. */
@RunWith(RobolectricTestRunner::class)
class RelayStandInTest {
    private val standIn = RelayStandIn().start()
    private val client = OkHttpClient()

    @After
    fun tearDown() {
        standIn.close()
        client.dispatcher.executorService.shutdown()
    }

    /** The device end as the watch service drives it: auth on open, every frame through the session. */
    private class Device(config: WatchConfig, client: OkHttpClient) : WebSocketListener() {
        val session = RelayDeviceSession(config.credentials())
        val events = LinkedBlockingQueue<Event>()
        val closeCodes = LinkedBlockingQueue<Int>()
        val socket: WebSocket = client.newWebSocket(Request.Builder().url(config.socketUrl()).build(), this)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(session.authFrame())
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(session) {
            for (e in session.onRelayText(text)) if (e is Event.Send) webSocket.send(e.frame) else events.add(e)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCodes.add(code)
            webSocket.close(1000, null)
        }

        /** A sealed command; returns its id. */
        fun command(cmd: String): Long = synchronized(session) {
            val id = session.nextCommandId()!!
            socket.send(session.seal(AppMessages.cmd(id, cmd)!!)!!)
            id
        }

        fun next(): Event = events.poll(10, SECONDS) ?: throw AssertionError("nothing from the stand-in")

        fun reply(id: Long): String {
            val reply = (next() as Event.Message).message as PluginMessage.Reply
            assertEquals(id, reply.id)
            return reply.msg
        }
    }

    @Test
    fun sessionOpensAndThePluginAnswers() {
        // An event from before the device connects is kept for catch-up.
        standIn.handle("""event report {"id":7,"reporterName":"Ann","targetName":"Bob"}""")
        val config = WatchConfig.fromMap(standIn.configMap())
        val device = Device(config, client)

        val open = device.next() as Event.Open
        assertEquals(config.deviceId, open.hello.device)
        assertEquals("owner", open.hello.role)
        assertEquals("1.4.0", open.hello.plugin)

        val version = PluginReplies.parseVersion(device.reply(device.command("nyx.version")))
        assertNotNull(version)
        assertEquals(1L, version!!.seq)
        val missed = NyxParser.parseEventsReply(device.reply(device.command("nyx.events.since 0 200")))!!
        assertEquals(listOf(1L to "report"), missed.map { it.seq to it.type })

        // A live event, then a report reply recorded by the plugin.
        standIn.handle("""event connect {"userId":"76561198000000001","name":"Cy"}""")
        val live = ((device.next() as Event.Message).message as PluginMessage.Event).event
        assertEquals(2L to "connect", live.seq to live.type)
        device.reply(device.command(ReportReply.replyCommand(7, ReportReply.THANKS)))
        assertEquals(listOf(RelayStandIn.ReportReply(7, ReportReply.THANKS)), standIn.reportReplies())
        assertEquals("nyx.version", standIn.receivedCommands().first().cmd)
    }

    @Test
    fun aWrongTokenIsClosedWith4401() {
        val config = WatchConfig.fromMap(standIn.configMap() + ("token" to "A".repeat(43)))
        val device = Device(config, client)
        assertEquals(4401, device.closeCodes.poll(10, SECONDS))
        assertEquals(0, standIn.sessionsOpened)
    }
}
