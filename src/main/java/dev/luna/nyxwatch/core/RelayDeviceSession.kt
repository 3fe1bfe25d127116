package dev.luna.nyxwatch.core

/**
 * The device side of the relay session protocol, as a sans-IO state machine: relay frame text in,
 * events out, no socket, no coroutines.
 *
 * Malformed frames, protocol violations and noise errors all close the session and yield [Event.Fail].
 * A well-formed message that does not parse as a plugin message yields [Event.Ignored], not a failure.
 */
class RelayDeviceSession(
    private val creds: RelayCredentials,
    private val ephemeral: P256KeyPair? = null,
) {
    /** Lifecycle of one session; CLOSED is terminal. */
    enum class Phase { AUTH_SENT, HANDSHAKE, OPEN, CLOSED }

    /** What the adapter does in response, in order. */
    sealed class Event {
        data class Send(val frame: String) : Event()
        data class Open(val hello: SessionHello) : Event()
        data class Message(val message: PluginMessage) : Event()
        object Ignored : Event()
        /**
         * Always the last event of its list, and the session is already CLOSED when it is
         * returned.
         */
        data class Fail(val failure: ConnectFailure, val reason: String) : Event()
    }

    /**
     * Starts in AUTH_SENT because the adapter is expected to send authFrame before any relay text
     * arrives.
     */
    var phase: Phase = Phase.AUTH_SENT
        private set

    var hello: SessionHello? = null
        private set

    /** A copy of the handshake hash once the session is open; null before that and after [close]. */
    val handshakeHash: ByteArray? get() = binding?.copyOf()

    /** The relay `auth` line, returned for the adapter to send rather than sent from inside this machine. */
    fun authFrame(): String = RelayFrames.auth(creds.serverId, creds.deviceId, creds.token)

    private var transport: NoiseTransport? = null
    private var handshake: NoiseKKInitiator? = null
    private var binding: ByteArray? = null
    private var nextId: Long = 0

    /** One inbound relay frame text. Never throws. */
    fun onRelayText(text: String): List<Event> =
        if (phase == Phase.CLOSED) {
            // A closed session drops frames silently; no second Fail is produced.
            emptyList()
        } else {
            try {
                handle(text)
            } catch (noise: NoiseException) {
                // Only the noise error's code goes into the failure reason.
                fail(ConnectFailure.PROTOCOL, "noise: ${noise.code.name.lowercase()}")
            } catch (anyCause: Exception) {
                // Any other error while handling a frame fails the session too, naming only the exception type.
                fail(ConnectFailure.PROTOCOL, "session error: ${anyCause::class.java.simpleName}")
            }
        }

    private fun handle(text: String): List<Event> {
        // An unparseable frame ends the session rather than being skipped.
        val frame = RelayFrames.parseFromRelay(text) ?: return fail(ConnectFailure.PROTOCOL, "malformed relay frame")

        return when (frame) {
            is RelayFrame.Pong -> emptyList()
            is RelayFrame.Ready -> onReady(frame)
            is RelayFrame.Data -> when (phase) {
                // In HANDSHAKE the only data accepted is the responder's second message; data in
                // AUTH_SENT fails the session.
                Phase.HANDSHAKE -> onMessage2(frame.d)
                Phase.OPEN -> onTransport(frame.d)
                else -> fail(ConnectFailure.PROTOCOL, "data before ready")
            }
        }
    }

    /** The relay's ready for this server starts the KK handshake with the pinned plugin key. */
    private fun onReady(frame: RelayFrame.Ready): List<Event> {
        // Ready is accepted once, in AUTH_SENT; a repeat, or one arriving after the session opens,
        // fails it.
        if (phase != Phase.AUTH_SENT) return fail(ConnectFailure.PROTOCOL, "second ready")
        if (frame.key != null) return fail(ConnectFailure.PROTOCOL, "ready with a key on a session socket")
        if (frame.server != creds.serverId) return fail(ConnectFailure.PROTOCOL, "ready for another server")

        val hs = NoiseKKInitiator(
            Noise.prologue(creds.serverId, creds.deviceId),
            creds.noiseKey,
            creds.pluginKey,
            ephemeral,
        )
        handshake = hs
        phase = Phase.HANDSHAKE
        // The first handshake message carries the fixed payload {"v":1}.
        return listOf(Event.Send(RelayFrames.data(hs.writeMessage1(HandshakePayloads.SESSION_REQUEST.toByteArray(Charsets.UTF_8)))))
    }

    private fun onMessage2(d: ByteArray): List<Event> {
        val hs = handshake ?: return fail(ConnectFailure.PROTOCOL, "no handshake")
        val payload = Utf8.decodeOrNull(hs.readMessage2(d)) ?: return fail(ConnectFailure.PROTOCOL, "handshake payload is not UTF-8")
        val parsed = HandshakePayloads.parseSessionHello(payload) ?: return fail(ConnectFailure.PROTOCOL, "malformed handshake payload")
        // The handshake payload must name this device, not just the relay's ready.
        if (parsed.device != creds.deviceId) return fail(ConnectFailure.PROTOCOL, "handshake for another device")

        // The transport and handshake hash are taken from the handshake before it is dropped; in
        // OPEN, data frames go to onTransport, never back to readMessage2.
        transport = hs.transport()
        binding = hs.handshakeHash
        handshake = null
        hello = parsed
        phase = Phase.OPEN
        return listOf(Event.Open(parsed))
    }

    private fun onTransport(d: ByteArray): List<Event> {
        val tr = transport ?: return fail(ConnectFailure.PROTOCOL, "no transport")
        // Checked before decrypt, so an oversized frame is never decrypted.
        if (d.size > RelayLimits.MAX_PLUGIN_APP_MESSAGE + NoiseCrypto.TAGLEN) return fail(ConnectFailure.PROTOCOL, "app message too large")
        val text = Utf8.decodeOrNull(tr.decrypt(d)) ?: return fail(ConnectFailure.PROTOCOL, "app message is not UTF-8")

        // A message that is not a plugin message leaves the session open.
        val message = AppMessages.parsePluginMessage(text) ?: return listOf(Event.Ignored)
        return listOf(Event.Message(message))
    }

    /**
     * One outbound JSON message as a relay data frame. Null unless the session is open, when the message
     * cannot be encoded or is over 64 KiB, or when encryption fails.
     */
    fun seal(json: String): String? {
        if (phase != Phase.OPEN) return null
        val tr = transport ?: return null
        // Byte count, not UTF-16 units.
        val pre = Utf8.encodeOrNull(json) ?: return null
        // Limit on plaintext bytes.
        if (pre.size > RelayLimits.MAX_PHONE_APP_MESSAGE) return null
        // An encryption failure ends the session.
        return try {
            RelayFrames.data(tr.encrypt(pre))
        } catch (_: NoiseException) {
            // After this, phase is CLOSED, so every later seal returns null.
            close()
            null
        }
    }

    /** Best-effort zeroization of the handshake, transport and handshake hash; the session is CLOSED afterwards. */
    fun close() {
        // Phase is set first, so the session counts as closed even if a destroy or close call
        // below throws.
        phase = Phase.CLOSED
        handshake?.destroy()
        handshake = null
        transport?.close()
        transport = null
        binding?.fill(0)
        binding = null
    }

    private fun fail(failure: ConnectFailure, reason: String): List<Event> {
        close()
        return listOf(Event.Fail(failure, reason))
    }

    /** Test-only introspection; not part of the contract. */
    internal fun transportForTest(): NoiseTransport? = transport

    /** The next command id, or null once ids up to [Int.MAX_VALUE] are spent. */
    fun nextCommandId(): Long? {
        // The counter is a Long, so ++ cannot overflow; ids run from 1 to 2147483647, and the call
        // after that returns null.
        if (nextId >= Int.MAX_VALUE) return null
        return ++nextId
    }
}
