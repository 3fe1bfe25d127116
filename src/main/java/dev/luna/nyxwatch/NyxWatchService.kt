/*
 * Runs the watch as a foreground service. onStartCommand loads the saved config and begin resets
 * the engine, down tracker and backoff, then connect opens a WebSocket whose listener callbacks
 * are posted to the main thread and checked against a generation counter. Relay text passes
 * through the RelayDeviceSession; once it reports Open, onSessionOpen asks the plugin for its
 * version, rules, server info and players through command, whose replies are matched by id in
 * pending. Plugin events go through the AlertEngine, and handle turns its output into
 * notifications and snapshot updates that publish spreads to WatchBus, the ongoing notification
 * and the widgets. Any loss goes through lost, which either unpairs and stops or schedules connect
 * again after the backoff.
 */
package dev.luna.nyxwatch

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log

import dev.luna.nyxwatch.core.Alert
import dev.luna.nyxwatch.core.AlertEngine
import dev.luna.nyxwatch.core.AlertKind
import dev.luna.nyxwatch.core.AppMessages
import dev.luna.nyxwatch.core.Backoff
import dev.luna.nyxwatch.core.CommandGate
import dev.luna.nyxwatch.core.ConnectFailure
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.DeepLinks
import dev.luna.nyxwatch.core.DownTracker
import dev.luna.nyxwatch.core.Failures
import dev.luna.nyxwatch.core.NyxEvent
import dev.luna.nyxwatch.core.NyxParser
import dev.luna.nyxwatch.core.PluginMessage
import dev.luna.nyxwatch.core.PluginReplies
import dev.luna.nyxwatch.core.RelayClose
import dev.luna.nyxwatch.core.RelayDeviceSession
import dev.luna.nyxwatch.core.RelayFrames
import dev.luna.nyxwatch.core.ReportReply
import dev.luna.nyxwatch.core.RestartDetector
import dev.luna.nyxwatch.core.ServerReplies
import dev.luna.nyxwatch.core.WatchRules
import dev.luna.nyxwatch.widgets.WidgetState
import dev.luna.nyxwatch.widgets.Widgets

import java.util.Date

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The foreground watch: one relay connection to the paired server, the Noise session over it, and
 * everything the plugin sends turned into notifications, widget state and the [WatchBus] snapshot.
 * All state lives on the main thread; socket callbacks are posted to it.
 */
class NyxWatchService : Service() {

  /**
   * The actions are matched in onStartCommand; the rest is shared by every instance in the
   * process.
   */
  companion object {
    /**
     * onStartCommand runs markRead for intents with this action, and replyThanks for the one
     * below.
     */
    const val ACTION_MARK_READ = "dev.luna.nyxwatch.action.MARK_READ"
    const val ACTION_REPLY_THANKS = "dev.luna.nyxwatch.action.REPLY_THANKS"

    private const val TAG = "NyxWatch"
    /**
     * Interval of onTick, which drives the engine's timers and the down check.
     */
    private const val TICK_MS = 5_000L
    /**
     * Interval of the relay ping, started when the socket opens and stopped by drop.
     */
    private const val PING_MS = 25_000L
    /**
     * After this long a command's pending callback is called with null.
     */
    private const val COMMAND_TIMEOUT_MS = 20_000L
    /**
     * Prefs key holding a comma-separated list of report ids already thanked, capped at the last
     * 200.
     */
    private const val REPLIED_KEY = "repliedReports"

    /** The running service, set from onCreate to onDestroy. */
    @Volatile
    var instance: NyxWatchService? = null
      /**
       * Only the service's own onCreate and onDestroy set it.
       */
      private set

    /** Wall clock of the watch's rules; the alert, down and backoff times all read it. */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * One client shared by every socket, built on the first connect.
     */
    private val http: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /** Starts the service in the foreground with the saved config. */
    fun start(ctx: Context) {
      // On Android 8 and later, startForegroundService requires the service to call
      // startForeground soon, which onStartCommand does before anything else.
      val intent = Intent(ctx, NyxWatchService::class.java)
      // Older versions have no foreground start, so a plain start is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
    }

    /** Saves [config] and starts the watch with it; a running watch switches to it. */
    fun startWith(ctx: Context, config: WatchConfig) {
      // Saved before the start so that onStartCommand loads the new config; since it differs from
      // the running one, begin switches to it. A failed save throws, and the watch is then not
      // started.
      SecureConfig.save(ctx, config)
      val prefs = PrefsStore(ctx)
      // The flags are set before the start, so a previous unpairing no longer counts.
      prefs.enabled = true
      prefs.unpaired = false
      start(ctx)
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, NyxWatchService::class.java))
    }
  }

  /**
   * Every state change in this class happens on this handler's thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private lateinit var prefs: PrefsStore

  private var config: WatchConfig? = null
  /**
   * Replaced in begin by a gate built from the config's liveReadOnly.
   */
  private var gate = CommandGate(true)
  private var engine: AlertEngine? = null
  private var down: DownTracker? = null
  private val backoff = Backoff()

  /** Bumped on every connect and drop, so callbacks of an older socket are ignored. */
  private var generation = 0
  private var socket: WebSocket? = null
  private var session: RelayDeviceSession? = null
  /**
   * True from the session's Open event until drop; command sends nothing while it is false.
   */
  private var open = false
  /**
   * Callbacks waiting on a command id; each leaves the map on its reply or error, on its timeout,
   * or in drop, where it gets null.
   */
  private val pending = HashMap<Long, (PluginMessage?) -> Unit>()

  private var snap = WatchSnapshot()
  private var statusText: String = Copy.CONNECTING
  /**
   * Set when the console announces a restart countdown, and reported in the down alert; cleared on
   * cancel and when the server comes back up.
   */
  private var restartAnnounced = false
  /**
   * Up to five name and ping pairs from the last player list, for the players widget.
   */
  private var top: List<Pair<String, Int>> = emptyList()
  /**
   * Size of the full player list, not just the first five.
   */
  private var playerCount: Int? = null

  /**
   * Reschedules itself after each run; begin removes it before posting it again, so only one chain
   * runs.
   */
  private val tick = object : Runnable {
    override fun run() {
      onTick()
      main.postDelayed(this, TICK_MS)
    }
  }
  /**
   * Sends only while a socket exists; drop removes it, and onOpen starts it again.
   */
  private val ping = object : Runnable {
    override fun run() {
      socket?.send(RelayFrames.PING)
      main.postDelayed(this, PING_MS)
    }
  }
  /**
   * Posted by lost after the backoff delay and removed by drop.
   */
  private val reconnect = Runnable { connect() }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    prefs = PrefsStore(this)
    Notifier.ensureChannels(this)
  }

  /**
   * startForeground comes first, even when there is no config, since a foreground start requires
   * it; only then can the service stop itself.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val saved = SecureConfig.load(this)
    val ongoing = Notifier.ongoing(this, Copy.watching(saved?.displayName() ?: "Server"), ongoingText())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android 10 the foreground service type is passed along with the notification.
      startForeground(Notifier.ONGOING_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(Notifier.ONGOING_ID, ongoing)
    }
    // START_NOT_STICKY here, so the system does not recreate a service that has nothing to watch.
    if (saved == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Button intents run their work on the current connection; any other intent begins watching
    // only when the saved config is not equal to the one in use, so a repeated start keeps the
    // live link.
    when (intent?.action) {
      ACTION_REPLY_THANKS -> replyThanks(
        intent.getLongExtra(NotificationActionReceiver.EXTRA_REPORT_ID, -1L),
        intent.getIntExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, 0),
      )
      ACTION_MARK_READ -> markRead(intent.getLongExtra(NotificationActionReceiver.EXTRA_REPORT_ID, -1L))
      else -> if (saved != config) begin(saved)
    }
    // After the system recreates the service, the intent is null and config is still null, so the
    // else branch begins with the saved config.
    return START_STICKY
  }

  /**
   * Callbacks are removed before drop, so timeouts no longer fire, and drop calls every waiting
   * command callback with null once.
   */
  override fun onDestroy() {
    instance = null
    main.removeCallbacksAndMessages(null)
    drop()
    // With config null, a later publish returns at once.
    config = null
    // unpair sets the flag before stopSelf, so the bus shows "unpaired" rather than "stopped".
    WatchBus.update {
      it.copy(running = false, state = if (prefs.unpaired) "unpaired" else "stopped", retryAt = null, down = false)
    }
    val name = snap.serverName ?: "Server"
    // The stopped widget state is saved as well as drawn, so the widgets keep it after the service
    // is gone.
    Widgets.updateAll(this, WidgetState(name, WidgetState.STOPPED, null, null, null, 25.0, clock(), emptyList(), null).also { it.save(this) })
    super.onDestroy()
  }

  // ---- Connection --------------------------------------------------------------------------

  /** Starts watching [cfg], dropping any earlier connection. */
  private fun begin(cfg: WatchConfig) {
    // The drop bumps the generation, so callbacks still queued for an older socket are discarded.
    drop()
    config = cfg
    gate = CommandGate(cfg.liveReadOnly)
    // The engine's date labels take seconds, while dateLabel wants milliseconds.
    engine = AlertEngine(prefs, clock, { cfg.displayName() }, { dateLabel(it * 1000) })
    down = DownTracker(prefs)
    backoff.reset()
    restartAnnounced = false
    // The snapshot starts over, keeping only the engine's last sequence and the tracker's down
    // flag.
    snap = WatchSnapshot(running = true, state = "connecting", serverName = cfg.displayName(), lastSeq = engine!!.dedupe.lastSeq, down = down!!.isDown)
    statusText = Copy.CONNECTING
    publish()
    // Removing before posting stops a second begin from running two tick chains.
    main.removeCallbacks(tick)
    main.postDelayed(tick, TICK_MS)
    connect()
  }

  /**
   * Each call replaces the socket and session; with the drop, the generation rises twice, and only
   * this connection's callbacks match the new value.
   */
  private fun connect() {
    val cfg = config ?: return
    drop()
    val gen = ++generation
    try {
      // When the credentials are rejected, lost receives PROTOCOL and retries on the backoff like
      // any other failure.
      session = RelayDeviceSession(cfg.credentials())
    } catch (e: IllegalArgumentException) {
      lost(gen, ConnectFailure.PROTOCOL, "bad credentials")
      return
    }
    // OkHttp calls the listener on its own threads; every callback is posted to main through
    // onMain.
    socket = http.newWebSocket(Request.Builder().url(cfg.socketUrl()).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) = onMain(gen) {
        // The session's auth frame is the first frame on a new socket; pings start only after it.
        webSocket.send(session!!.authFrame())
        main.removeCallbacks(ping)
        main.postDelayed(ping, PING_MS)
      }

      override fun onMessage(webSocket: WebSocket, text: String) = onMain(gen) { onRelayText(gen, text) }

      // A close from the far side counts as a loss at once, with the failure chosen from the close
      // code.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onMain(gen) {
        lost(gen, RelayClose.failureFor(code), "closed $code $reason".trim())
      }

      // The failure is classified from the exception class name, its message and the HTTP status,
      // when there is a response.
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onMain(gen) {
        lost(gen, Failures.classify(t::class.java.name, t.message, response?.code), "${t::class.java.simpleName}: ${t.message}")
      }
    })
  }

  /**
   * The generation is compared when the block runs, not when it is posted, so a callback queued
   * before a drop is skipped.
   */
  private fun onMain(gen: Int, block: () -> Unit) {
    main.post { if (gen == generation) block() }
  }

  /** Closes the socket and session without reporting anything. */
  private fun drop() {
    // Bumping first makes callbacks already queued for this socket stale.
    generation++
    main.removeCallbacks(ping)
    main.removeCallbacks(reconnect)
    // Closed with the NORMAL code; drop reports nothing.
    socket?.close(RelayClose.NORMAL, null)
    socket = null
    session?.close()
    session = null
    open = false
    // The map is copied and cleared before the callbacks run, so a callback that sends another
    // command cannot change it mid-loop; such a command fails, as the session is gone.
    val waiting = pending.values.toList()
    pending.clear()
    waiting.forEach { it(null) }
  }

  /**
   * One relay frame can yield several events, handled in order.
   */
  private fun onRelayText(gen: Int, text: String) {
    val s = session ?: return
    for (event in s.onRelayText(text)) {
      // A Fail event or a Bye runs lost or drop, which bumps the generation; the check stops the
      // remaining events of a dead session.
      if (gen != generation) return
      when (event) {
        is RelayDeviceSession.Event.Send -> socket?.send(event.frame)
        is RelayDeviceSession.Event.Open -> onSessionOpen(event.hello.role, event.hello.plugin)
        is RelayDeviceSession.Event.Message -> onPluginMessage(event.message)
        is RelayDeviceSession.Event.Ignored -> {}
        is RelayDeviceSession.Event.Fail -> lost(gen, event.failure, event.reason)
      }
    }
  }

  /** The link is gone: unpair, or mark the loss and reconnect after the backoff. */
  private fun lost(gen: Int, failure: ConnectFailure, detail: String) {
    // A loss is reported once per connection, and not at all after onDestroy cleared the config.
    if (gen != generation) return
    val cfg = config ?: return
    drop()
    engine?.onDisconnected()
    log("link lost: $failure ($detail)")
    // An unpaired device does not reconnect; unpair stops the service.
    if (failure == ConnectFailure.UNPAIRED) {
      unpair()
      return
    }
    val now = clock()
    // Only failures that Failures.countsAsLost accepts feed the down tracker; the others just
    // reconnect.
    if (Failures.countsAsLost(failure)) down?.onLost(now)
    // If nextDelayMs returns 4000 at now = 1000000, the retry is due at 1004000, and the LIMITED
    // text shows that time.
    val delay = backoff.nextDelayMs()
    val retryAt = now + delay
    statusText = when (failure) {
      ConnectFailure.LIMITED -> Copy.limited(timeLabel(retryAt))
      ConnectFailure.OFFLINE -> Copy.PLUGIN_OFFLINE
      else -> Copy.RECONNECTING
    }
    // The error detail is redacted with the config's redactor before it reaches the snapshot.
    snap = snap.copy(state = "reconnecting", retryAt = retryAt, lastError = cfg.redactor().redact(detail), role = null)
    publish()
    main.postDelayed(reconnect, delay)
  }

  /**
   * The session is up: the backoff restarts, the open counts as a sign of life, and the first
   * commands go out.
   */
  private fun onSessionOpen(role: String, plugin: String) {
    open = true
    backoff.reset()
    val e = engine ?: return
    e.onConnected()
    snap = snap.copy(state = "connected", role = role, pluginVersion = plugin.ifEmpty { null }, retryAt = null, lastError = null)
    alive(null)
    // The version reply decides the engine's mode; without a plugin, buffered chat alerts are
    // posted, and with one, events since the engine's sequence are fetched and run through
    // onCatchUp.
    command("nyx.version") { reply ->
      val version = (reply as? PluginMessage.Reply)?.let { PluginReplies.parseVersion(it.msg) }
      // The plugin flag follows whether the reply parsed as a version; the version text from the
      // hello is kept when none came.
      snap = snap.copy(plugin = version != null, pluginVersion = version?.version ?: snap.pluginVersion)
      publish()
      val since = e.onPluginDetected(version)
      if (version == null) e.takeBufferedChatAlerts().forEach { post(it) }
      if (since != null) {
        command("nyx.events.since $since 200") { r ->
          (r as? PluginMessage.Reply)?.let { NyxParser.parseEventsReply(it.msg) }?.let { handle(e.onCatchUp(it)) }
        }
      }
    }
    // Sent right after the version command; each reply is routed to its own callback by id,
    // whatever order they arrive in.
    loadRules()
    command("serverinfo") { reply ->
      (reply as? PluginMessage.Reply)?.let { ServerReplies.parseServerInfo(it.msg) }?.let {
        snap = snap.copy(players = it.players, maxPlayers = it.maxPlayers, fps = it.fps)
        publish()
      }
    }
    // Asks for players only when a players widget exists.
    requestPlayers()
  }

  /**
   * The parsed rules replace the engine's rules; an unparsed reply or error leaves the old ones.
   */
  private fun loadRules() {
    val cfg = config ?: return
    command("nyx.config.get") { reply ->
      (reply as? PluginMessage.Reply)?.let { WatchRules.parse(it.msg, cfg.keywords) }?.let {
        engine?.rules = it
        publish()
      }
    }
  }

  /**
   * Sends [cmd] through the session when the gate allows it; [done] gets the plugin's reply or
   * error, or null when none comes in time or the link drops. False when nothing was sent.
   */
  private fun command(cmd: String, reason: String? = null, done: (PluginMessage?) -> Unit): Boolean {
    // Whenever false is returned, done is never called, so callers must handle false themselves.
    if (!gate.allows(cmd)) return false
    val s = session?.takeIf { open } ?: return false
    // nextCommandId can return null, and nothing is sent then.
    val id = s.nextCommandId() ?: return false
    val frame = AppMessages.cmd(id, cmd, reason)?.let { s.seal(it) } ?: return false
    // The callback is registered only after the frame is queued on the socket.
    if (socket?.send(frame) != true) return false
    pending[id] = done
    // Whichever of reply, error, timeout or drop removes the entry first calls done; the later
    // ones find nothing, so done runs at most once.
    main.postDelayed({ pending.remove(id)?.invoke(null) }, COMMAND_TIMEOUT_MS)
    return true
  }

  /**
   * A reply or error whose id already timed out is dropped.
   */
  private fun onPluginMessage(m: PluginMessage) {
    val e = engine ?: return
    when (m) {
      is PluginMessage.Reply -> pending.remove(m.id)?.invoke(m)
      is PluginMessage.Error -> pending.remove(m.id)?.invoke(m)
      is PluginMessage.Event -> handle(e.onLiveEvent(m.event))
      is PluginMessage.Chat -> ServerReplies.parseChat(m.msg)?.let { handle(e.onChat(it)) }
      is PluginMessage.Console -> onConsole(m.msg)
      is PluginMessage.Bye ->
        if (m.code == "revoked") {
          // A revoked device drops its link and unpairs without a retry; any other bye reconnects
          // through lost with the current generation.
          drop()
          unpair()
        } else {
          lost(generation, ConnectFailure.CLOSED, "bye ${m.code}")
        }
      is PluginMessage.Pong -> {}
    }
  }

  /**
   * Console lines matter only while a config is set.
   */
  private fun onConsole(line: String) {
    val name = config?.displayName() ?: return
    when (val signal = RestartDetector.parse(line)) {
      is RestartDetector.Signal.Countdown -> {
        restartAnnounced = true
        Countdown.fromServer(this, signal.seconds, name)
      }
      RestartDetector.Signal.Cancelled -> {
        restartAnnounced = false
        // A cancel clears only a countdown that came from the server, and leaves one started
        // elsewhere.
        if (Countdown.current?.fromServer == true) Countdown.clear(this)
      }
      null -> {}
    }
  }

  /**
   * Order: post the alerts, reload the rules if asked, apply a heartbeat, then publish with the
   * engine's latest sequence.
   */
  private fun handle(out: AlertEngine.Output) {
    out.alerts.forEach { post(it) }
    if (out.reloadConfig) loadRules()
    out.heartbeat?.let { onHeartbeat(it) }
    snap = snap.copy(lastSeq = engine?.dedupe?.lastSeq ?: snap.lastSeq)
    publish()
  }

  /**
   * Missing numbers keep the earlier values; each heartbeat also refreshes the player list.
   */
  private fun onHeartbeat(e: NyxEvent) {
    val now = clock()
    val fps = e.num("fps")
    snap = snap.copy(lastHeartbeatAt = now, players = e.num("players")?.toInt() ?: snap.players, fps = fps ?: snap.fps)
    alive(fps)
    requestPlayers()
  }

  /** A proof of life: an open session or a heartbeat. */
  private fun alive(fps: Double?) {
    val d = down ?: return
    val now = clock()
    val change = d.onAlive(now, fps)
    snap = snap.copy(lastSeenAt = now, down = d.isDown)
    // An Up change posts the up alert with how long the server was down and the last player count.
    if (change is DownTracker.Change.Up) {
      restartAnnounced = false
      synthetic(AlertKind.UP, Copy.up(config?.displayName() ?: "Server", change.downForMs, snap.players))
    }
    publish()
  }

  /**
   * handle already publishes; the check below publishes again only when the down flag changed.
   */
  private fun onTick() {
    val e = engine ?: return
    handle(e.tick())
    val d = down ?: return
    val change = d.check(clock())
    if (change is DownTracker.Change.Down) {
      // A last-seen time of zero or none gives no time label in the down alert.
      val seen = change.lastSeenAtMs?.takeIf { it > 0 }?.let { timeLabel(it) }
      synthetic(AlertKind.DOWN, Copy.down(config?.displayName() ?: "Server", seen, change.lastFps, restartAnnounced))
    }
    if (snap.down != d.isDown) {
      snap = snap.copy(down = d.isDown)
      publish()
    }
  }

  /**
   * The fixed key gives up and down alerts one notification id, so each replaces the last; the
   * time is in seconds, and the engine's onSynthetic decides what is posted.
   */
  private fun synthetic(kind: AlertKind, text: Copy.Text) {
    val alert = Alert(kind, null, clock() / 1000, text.title, text.body, DeepLinks.HOME, key = "server-state")
    engine?.let { e -> e.onSynthetic(alert).alerts.forEach { post(it) } }
  }

  /**
   * The current gate decides which buttons the notification gets.
   */
  private fun post(alert: Alert) {
    Notifier.post(this, alert, config?.profileId, gate)
  }

  /**
   * Both flags are stored before stopSelf, whose onDestroy reads unpaired.
   */
  private fun unpair() {
    prefs.unpaired = true
    prefs.enabled = false
    Notifier.unpaired(this, config?.displayName() ?: "Server")
    snap = snap.copy(state = "unpaired", retryAt = null)
    publish()
    stopSelf()
  }

  // ---- Buttons -----------------------------------------------------------------------------

  private fun replyThanks(reportId: Long, notificationId: Int) {
    // Every failure replaces the report's notification with a reason and alerts again.
    fun failed(why: Copy.ReplyFailure) = Notifier.replyResult(this, notificationId, reportId, Copy.replyFailed(why), false)
    // -1 is the default when the intent carries no report id.
    if (reportId < 0) return
    // With nothing stored the list is empty.
    val replied = prefs.get(REPLIED_KEY)?.split(',').orEmpty()
    // Checked in order: already thanked, refused by ReportReply.plan under the gate, link not
    // open, then plain mode with no plugin.
    if (reportId.toString() in replied) return failed(Copy.ReplyFailure.ALREADY)
    val plan = ReportReply.plan(reportId, gate) ?: return failed(Copy.ReplyFailure.REFUSED)
    if (!open) return failed(Copy.ReplyFailure.OFFLINE)
    if (engine?.mode == AlertEngine.Mode.PLAIN) return failed(Copy.ReplyFailure.NO_PLUGIN)
    val sent = command(plan.command, plan.reason) { reply ->
      when (reply) {
        is PluginMessage.Reply -> {
          // Keeps the last 200 ids; with 200 stored, adding one drops the oldest.
          prefs.put(REPLIED_KEY, (replied + reportId.toString()).takeLast(200).joinToString(","))
          Notifier.replyResult(this, notificationId, reportId, Copy.replySent(), true)
        }
        is PluginMessage.Error -> failed(Copy.ReplyFailure.ERROR)
        else -> failed(Copy.ReplyFailure.NO_ANSWER)
      }
    }
    // When nothing was sent, done never runs, so this is the only failure notice.
    if (!sent) failed(Copy.ReplyFailure.OFFLINE)
  }

  private fun markRead(reportId: Long) {
    // Ids below 1, including the missing-extra -1, are ignored; the reply is not awaited.
    if (reportId < 1) return
    command(ReportReply.markReadCommand(reportId), ReportReply.MARK_READ_REASON) {}
  }

  // ---- Widgets and state -------------------------------------------------------------------

  /** Called by the players widget: asks for a fresh player list shortly. */
  fun refreshPlayersSoon() {
    // The delay runs on the main handler; requestPlayers checks again that a players widget
    // exists.
    main.postDelayed({ requestPlayers() }, 1_000L)
  }

  private fun requestPlayers() {
    // Without a players widget no player list is requested.
    if (!Widgets.hasPlayersWidget(this)) return
    command("playerlist") { reply ->
      (reply as? PluginMessage.Reply)?.let { ServerReplies.parsePlayerList(it.msg) }?.let { rows ->
        top = rows.take(5).map { it.name to it.ping }
        playerCount = rows.size
        publish()
      }
    }
  }

  /** Pushes the snapshot to the bus, the ongoing notification and the widgets. */
  private fun publish() {
    // Nothing is published before begin or after onDestroy clears the config.
    val cfg = config ?: return
    val d = down
    snap = snap.copy(running = true, serverName = cfg.displayName())
    WatchBus.update { snap }
    // The ongoing notification is rebuilt from the current text each time.
    Notifier.updateOngoing(this, Notifier.ongoing(this, Copy.watching(cfg.displayName()), ongoingText()))
    // Down wins over connected; everything else shows as connecting.
    val status = when {
      d != null && d.isDown -> WidgetState.DOWN
      snap.state == "connected" -> WidgetState.UP
      else -> WidgetState.CONNECTING
    }
    val rules = engine?.rules ?: WatchRules.DEFAULT
    val state = WidgetState(cfg.displayName(), status, snap.players, snap.maxPlayers, snap.fps, rules.fpsBelow, clock(), top, playerCount)
    // updatedAtMs is zeroed before comparing, so widgets are saved and redrawn only when their
    // content changes, not on each clock reading.
    if (state.copy(updatedAtMs = 0) != lastWidget) {
      lastWidget = state.copy(updatedAtMs = 0)
      state.save(this)
      Widgets.updateAll(this, state)
    }
  }

  /**
   * The last widget state written, with updatedAtMs zeroed; null until the first publish.
   */
  private var lastWidget: WidgetState? = null

  /** The ongoing notification's line: down, the server's numbers, or how the link is doing. */
  private fun ongoingText(): String {
    val d = down
    return when {
      // The down time shown is when the link was lost, or the last sighting when no loss time is
      // known.
      d != null && d.isDown -> Copy.downSince(timeLabel(d.lostAtMs ?: d.lastSeenAtMs))
      snap.state == "connected" -> Copy.statusLine(snap.players, snap.maxPlayers, snap.fps)
      else -> statusText
    }
  }

  /**
   * Follows the device's 24-hour setting.
   */
  private fun timeLabel(ms: Long): String =
    DateFormat.format(if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a", Date(ms)).toString()

  /**
   * The device's medium date format.
   */
  private fun dateLabel(ms: Long): String = DateFormat.getMediumDateFormat(this).format(Date(ms))

  private fun log(line: String) {
    // Lines are redacted with the config's redactor; without a config they are logged as given.
    Log.i(TAG, config?.redactor()?.redact(line) ?: line)
  }
}
