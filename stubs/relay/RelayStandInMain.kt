/*
 * A plain stand-in for the relay and the game server's plugin, which run elsewhere. Not part of
 * the app: it plays the far end of the watch's connection on 127.0.0.1 for tests and for a person
 * trying the app. This file: the command line. It prints the config map NyxWatch.start takes as
 * one line of JSON on standard output, then acts on what is typed on standard input, one a line.
 */
@file:JvmName("RelayStandInMain")

package dev.luna.relaystandin

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess

/** mockwebserver logs every request at INFO; the stand-in says what matters itself. Held so the level stays. */
private val serverLog: Logger = Logger.getLogger("mockwebserver3.MockWebServer")

fun main(args: Array<String>) {
    var settings = RelayStandIn.Settings(log = { System.err.println("[stand-in] $it") })
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: usage("${args[i - 1]} needs a value")
    while (i < args.size) {
        settings = when (args[i]) {
            "--host" -> settings.copy(host = value())
            "--port" -> settings.copy(port = value().toInt())
            "--pairing" -> settings.copy(pairingFile = File(value()))
            "--url-host" -> settings.copy(urlHost = value())
            "--name" -> settings.copy(serverName = value())
            "--role" -> settings.copy(role = value())
            else -> usage("unknown option ${args[i]}")
        }
        i++
    }
    serverLog.level = Level.WARNING
    val standIn = RelayStandIn(settings).start()
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    println(standIn.configJson())
    System.out.flush()
    System.err.println("[stand-in] type help for what it takes")
    while (true) {
        val line = readLine() ?: break
        if (line.trim() == "quit" || line.trim() == "exit") {
            standIn.close()
            exitProcess(0)
        }
        try {
            standIn.handle(line).takeIf { it.isNotEmpty() }?.let { System.err.println(it) }
        } catch (e: Exception) {
            System.err.println("[stand-in] ${e.message ?: e.toString()}")
        }
    }
    // Standard input ended (run in the background): keep serving until the process is stopped.
    System.err.println("[stand-in] standard input closed; serving until stopped")
    Thread.currentThread().join()
}

private fun usage(problem: String): Nothing {
    System.err.println(
        "$problem\nusage: RelayStandInMain [--host 127.0.0.1] [--port 0] [--pairing file.json] " +
            "[--url-host 10.0.2.2] [--name \"Server name\"] [--role owner|admin|moderator]",
    )
    exitProcess(2)
}
