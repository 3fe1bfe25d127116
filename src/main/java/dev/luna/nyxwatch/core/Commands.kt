/*
 * Sorts raw console command lines into the CommandClass risk levels and decides whether a line may
 * run live. A line is screened for separator characters and then tokenised by parse, which
 * lowercases the name and may strip a "global." prefix. commandKey then folds a clan subcommand
 * into the key, and a per-key argument validator can demote the line. The name tables give the
 * final class. Anything malformed or unlisted ends as DESTRUCTIVE, and liveRefusal adds a narrower
 * allowlist on top of classify. All lookup tables are read-only and are built once when the object
 * initialises.
 */
package dev.luna.nyxwatch.core

import java.util.Base64

object Commands {

    /**
     * These names classify as READ unless a READ_ARGS validator rejects their arguments. Two-word
     * entries such as "clans show" match the keys that commandKey builds, not a raw first token.
     */
    val READ: List<String> = listOf(
        "serverinfo", "playerlist", "status", "users",
        "chat.tail", "console.tail", "server.fps", "perf",
        "printwipe", "banlist", "banlistex",
        "c.plugins", "c.version", "oxide.plugins", "oxide.version",
        "combatlog", "teaminfo", "entcount", "authcount",
        "app.info", "c.show",
        "oxide.show",
        "nyx.version", "nyx.status", "nyx.perf",
        "nyx.events.since", "nyx.report.list",
        "nyx.report.where",
        "nyx.player.info", "nyx.player.search", "nyx.player.steam", "nyx.players.avatars",
        "nyx.players.recent",
        "nyx.watch.list", "nyx.audit.tail",
        "nyx.config.get", "nyx.push.key", "nyx.export", "nyx.devices", "nyx.mute.list", "nyx.chat.history",
        "mutelist", "nyx.shop.status", "nyx.shop.recent", "nyx.shop.player",
        "nyx.raids.status", "nyx.raids.list", "nyx.raids.player",
        "nyx.economy.status", "nyx.economy.top", "nyx.economy.player",
        "nyx.map.info", "nyx.map.image", "nyx.map.positions", "nyx.signs.list", "nyx.signs.image", "nyx.bugs.list", "nyx.bug.get", "nyx.bugs.config",
        "clans list", "clans listex", "clans show",
        "nyx.staff", "nyx.player.history", "nyx.map.sleepers", "nyx.world", "nyx.map.events",
    )

    val WRITE: List<String> = listOf(
        "say", "kick",
        "admin.mutechat", "admin.mutevoice", "admin.unmutechat", "admin.unmutevoice",
        "server.save",
        "unban",
        "nyx.report.read", "nyx.report.reply", "nyx.report.kind", "nyx.note.add", "nyx.note.delete", "nyx.flag.set",
        "nyx.watch", "nyx.audit.add",
        "nyx.push.subscribe", "nyx.push.unsubscribe", "nyx.push.test", "nyx.pair.cancel",
        "nyx.mute.add", "nyx.mute.remove",
        "nyx.chat.warn",
        "mute", "unmute",
        "nyx.bug.reply", "nyx.bug.status", "nyx.bug.read", "nyx.bug.reward", "nyx.bug.delete",
        "clans msg", "clans invite", "clans join", "clans kick", "clans promote", "clans demote", "clans owner",
    )

    val DANGEROUS: List<String> = listOf(
        "ban", "banid", "restart",
        "c.reload", "c.unload", "c.load",
        "oxide.reload", "oxide.unload", "oxide.load",
        "entity.deleteby", "kickall",
        "moderatorid", "ownerid", "removemoderator", "removeowner",
        "teleport", "teleport2me", "teleportpos",
        "teleportany", "teleport2owneditem", "global.teleport",
        "c.grant", "c.revoke", "c.group", "c.usergroup",
        "oxide.grant", "oxide.revoke", "oxide.group", "oxide.usergroup",
        "nyx.config.set", "nyx.pair", "nyx.device.role", "nyx.device.revoke", "nyx.device.approve", "nyx.map.render",
        "nyx.signs.clear", "nyx.bugs.config.set", "nyx.update",
        "clans create", "clans rename", "clans disband", "clans reserve",
    )

    /**
     * Listing a name here gives it the same class that any unlisted name already gets from
     * classify.
     */
    val DESTRUCTIVE: List<String> = listOf(
        "quit",
        "server.writecfg", "writecfg", "wipe", "server.wipe", "c.wipe",
        "del", "delete",
    )

    /**
     * classify checks these before the table. A bare name only queries the value, so it is READ.
     * Any argument sets the value, so it is WRITE.
     */
    val SAFE_CONVARS: List<String> = listOf(
        "server.maxplayers", "server.description", "server.hostname", "server.tags",
        "server.saveinterval", "server.url", "server.headerimage",
    )

    /**
     * The output is URL-safe Base64 of the UTF-8 bytes with "=" padding dropped. For example, "hi"
     * becomes "aGk". The result uses the same alphabet that B64URL_ARG accepts.
     */
    fun b64(text: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(Charsets.UTF_8))

    /**
     * name is lowercased and may have lost a "global." prefix. args keep their case and have their
     * quote characters removed.
     */
    data class Parsed(val name: String, val args: List<String>)

    /**
     * The lists are loaded in this order, so a name placed in two lists would keep the class of
     * the later list.
     */
    private val table: Map<String, CommandClass> = HashMap<String, CommandClass>().apply {
        READ.forEach { this[it] = CommandClass.READ }
        WRITE.forEach { this[it] = CommandClass.WRITE }
        DANGEROUS.forEach { this[it] = CommandClass.DANGEROUS }
        DESTRUCTIVE.forEach { this[it] = CommandClass.DESTRUCTIVE }
    }

    /**
     * The checks run in order: separators, malformed name, safe convars, argument validator, the
     * two special cases, and then the table. For example, "clans kick TAG 123" fails clanMember
     * because 123 is not a 7656-prefixed 17-digit id, so it returns DESTRUCTIVE even though "clans
     * kick" is listed as WRITE.
     */
    fun classify(raw: String): CommandClass {
        // This runs on the raw text before parsing, so putting a separator inside quotes does not
        // avoid the check.
        if (SMUGGLE.containsMatchIn(raw)) return CommandClass.DESTRUCTIVE
        val (name, args) = parse(raw)
        // The name is empty only for a blank line. It can contain whitespace only when the first
        // token was quoted, as in "\"say hi\"".
        if (name.isEmpty() || name.any { it.isWhitespace() }) return CommandClass.DESTRUCTIVE
        if (name in SAFE_CONVARS) return if (args.isEmpty()) CommandClass.READ else CommandClass.WRITE
        val (key, kargs) = commandKey(name, args)
        // A failed validator forces DESTRUCTIVE whatever the listed class is. Keys with no
        // validator skip this step.
        READ_ARGS[key]?.let { if (!it(kargs)) return CommandClass.DESTRUCTIVE }
        // This is reached only after the validator has accepted the arguments. "nyx.update check"
        // is READ, while "nyx.update force" and bare "nyx.update" fall through to DANGEROUS.
        if (key == "nyx.update" && kargs.size == 1 && kargs[0] == "check") return CommandClass.READ
        // The validator allows only "reset" as the one argument, which turns the READ "nyx.perf"
        // into a WRITE.
        if (key == "nyx.perf" && kargs.size == 1) return CommandClass.WRITE
        return table[key] ?: CommandClass.DESTRUCTIVE
    }

    fun commandKey(name: String, args: List<String>): Pair<String, List<String>> {
        // Clan subcommands become part of the key; only ASCII letters are lowered
        if (name == "clans" && args.isNotEmpty())
            // Adding 32 lowercases only A to Z, so "clans Show X" gives ("clans show", [X]).
            // Non-ASCII letters are left as they are. "clans" with no arguments stays "clans",
            // which is not in the table and so classifies as DESTRUCTIVE.
            return "clans ${args[0].map { if (it in 'A'..'Z') it + 32 else it }.joinToString("")}" to args.drop(1)
        return name to args
    }

    /**
     * Returns null when the line may run live, otherwise a reason for refusing it. The first
     * failing check supplies the reason.
     */
    fun liveRefusal(raw: String): String? {
        if (SMUGGLE.containsMatchIn(raw)) return "contains a command separator"
        // Refusing quotes here means live arguments are always plain space-separated tokens.
        if (raw.contains('"')) return "quoted arguments are not allowed live"
        val (name, args) = parse(raw)
        // The lookup uses the parsed name, not commandKey, so no clan form can be allowed live.
        val allowed = LIVE_READ_ALLOWLIST[name] ?: return "\"$name\" is not on the live read list"
        // For example, "combatlog" with no id passes this check because the table lists it as
        // READ. It is then refused by oneSteamId on the next line.
        if (classify(raw) != CommandClass.READ) return "\"$name\" does not classify as read"
        if (!allowed(args)) return "arguments not allowed for \"$name\""
        return null
    }

    private val SMUGGLE = Regex("[;\r\n\u0000`]")
    private val STEAMID = Regex("^\\d{17}$")
    private val SMALL_INT = Regex("^\\d{1,4}$")
    private val none: (List<String>) -> Boolean = { it.isEmpty() }
    /**
     * The four-digit cap keeps toInt from overflowing before the 1024 bound is checked. For
     * example, "50" passes, "2000" fails the bound, and "12345" fails the regex.
     */
    private val tail: (List<String>) -> Boolean = { a ->
        a.size <= 1 && (a.isEmpty() || (SMALL_INT.matches(a[0]) && (a[0].toInt() <= 1024)))
    }
    /**
     * This accepts any 17 digits, unlike STEAM64, which also requires the 7656 prefix.
     */
    private val oneSteamId: (List<String>) -> Boolean = { a -> a.size == 1 && STEAMID.matches(a[0]) }

    val LIVE_READ_ALLOWLIST: Map<String, (List<String>) -> Boolean> = mapOf(
        "serverinfo" to none,
        "playerlist" to none,
        "status" to none,
        "chat.tail" to tail,
        "console.tail" to tail,
        "server.fps" to none,
        "perf" to none,
        "printwipe" to none,
        "banlistex" to none,
        "c.plugins" to none,
        "c.version" to none,
        "combatlog" to oneSteamId,
        "teaminfo" to oneSteamId,
        "entcount" to none,
    )

    private val B64URL_ARG = Regex("^[A-Za-z0-9_-]{1,8192}$")
    /**
     * Accepts 1 to 32 characters of printable ASCII except space, double quote and backslash, plus
     * ² and ³.
     */
    private val CLAN_TAG = Regex("^[\\x21\\x23-\\x5b\\x5d-\\x7e\\u00b2\\u00b3]{1,32}$")
    private val STEAM64 = Regex("^7656\\d{13}$")
    private val clanMember: (List<String>) -> Boolean = { a ->
        a.size == 2 && clanTag(a[0]) && STEAM64.matches(a[1])
    }
    /**
     * Validators are keyed by the commandKey result and cover keys of every class, not only READ
     * ones. Several lambdas use regexes declared further down. This works because each regex is
     * read only when its lambda runs, after the object has finished initialising.
     */
    private val READ_ARGS: Map<String, (List<String>) -> Boolean> = mapOf(
        "nyx.players.avatars" to { a -> a.size == 1 && B64URL_ARG.matches(a[0]) },
        "nyx.players.recent" to { a ->
            a.isEmpty() || (a.size == 1 && a[0].matches(Regex("^\\d{1,3}$")) && a[0].toInt() in 1..500)
        },
        "nyx.mute.list" to { a -> a.isEmpty() },
        "nyx.chat.history" to { a ->
            (a.size == 1 || a.size == 2) && STEAM64.matches(a[0]) && (a.size == 1 || limitOk(a[1]))
        },
        "mutelist" to { a -> a.isEmpty() },
        "nyx.shop.status" to { a -> a.isEmpty() },
        "nyx.raids.status" to { a -> a.isEmpty() },
        "nyx.economy.status" to { a -> a.isEmpty() },
        "nyx.economy.top" to { a -> a.isEmpty() || (a.size == 1 && limitOk(a[0])) },
        "nyx.economy.player" to { a -> a.size == 1 && STEAM64.matches(a[0]) },
        "nyx.raids.list" to { a ->
            a.isEmpty() || (a.size == 1 && a[0].matches(Regex("^\\d{1,3}$")) && a[0].toInt() in 1..500)
        },
        "nyx.raids.player" to { a -> a.size == 1 && STEAM64.matches(a[0]) },
        "nyx.shop.recent" to { a -> a.isEmpty() || (a.size == 1 && limitOk(a[0])) },
        "nyx.shop.player" to { a ->
            (a.size == 1 || a.size == 2) && STEAM64.matches(a[0]) && (a.size == 1 || limitOk(a[1]))
        },
        "nyx.map.info" to { a -> a.isEmpty() },
        "nyx.map.positions" to { a -> a.isEmpty() },
        "nyx.map.image" to { a -> a.size == 2 && MAP_HASH.matches(a[0]) && MAP_CHUNK.matches(a[1]) },
        "nyx.staff" to { a -> a.isEmpty() },
        "nyx.player.history" to { a ->
            (a.size == 1 || a.size == 2) && STEAM64.matches(a[0]) && (a.size == 1 || limitOk(a[1]))
        },
        "nyx.map.sleepers" to { a -> a.isEmpty() },
        "nyx.world" to { a -> a.isEmpty() },
        "nyx.map.events" to { a -> a.isEmpty() },
        "nyx.report.where" to { a -> a.isEmpty() || (a.size == 1 && a[0].matches(Regex("^\\d{1,3}$")) && a[0].toInt() in 1..500) },
        "nyx.report.kind" to { a -> a.size == 2 && SIGN_INT.matches(a[0]) && REPORT_KIND.matches(a[1]) },
        "nyx.signs.list" to { a ->
            a.size <= 2 && a.all { SIGN_INT.matches(it) }
        },
        "nyx.signs.image" to { a -> (a.size == 1 || a.size == 2) && a.all { SIGN_INT.matches(it) } },
        "nyx.signs.clear" to { a -> a.size == 1 && SIGN_INT.matches(a[0]) },
        "nyx.bugs.list" to { a ->
            a.size <= 3 && (a.size < 1 || BUG_FILTER.matches(a[0])) && (a.size < 2 || limitOk(a[1]))
                && (a.size < 3 || SIGN_INT.matches(a[2]))
        },
        "nyx.bug.get" to { a -> a.size == 1 && SIGN_INT.matches(a[0]) },
        "nyx.bugs.config" to { a -> a.isEmpty() },
        "nyx.update" to { a -> a.isEmpty() || (a.size == 1 && (a[0] == "check" || a[0] == "force")) },
        "clans list" to { a -> a.isEmpty() },
        "clans listex" to { a -> a.isEmpty() },
        "clans show" to { a -> a.size == 1 && clanTag(a[0]) },
        "clans msg" to { a -> a.size >= 2 && clanTag(a[0]) && clanText(a.drop(1)) },
        "clans invite" to clanMember,
        "clans join" to clanMember,
        "clans kick" to clanMember,
        "clans promote" to clanMember,
        "clans demote" to clanMember,
        "clans owner" to clanMember,
        "clans create" to { a ->
            a.size >= 2 && clanTag(a[0]) && STEAM64.matches(a[1]) && (a.size == 2 || clanText(a.drop(2)))
        },
        "clans rename" to { a -> a.size == 2 && clanTag(a[0]) && clanTag(a[1]) },
        "clans disband" to { a -> a.size == 1 && clanTag(a[0]) },
        "clans reserve" to { a -> (a.size == 1 || a.size == 2) && clanTag(a[0]) && (a.size == 1 || STEAM64.matches(a[1])) },
        "nyx.perf" to { a -> a.isEmpty() || (a.size == 1 && a[0] == "reset") },
    )
    private val MAP_HASH = Regex("^[0-9a-f]{64}$")
    private val MAP_CHUNK = Regex("^\\d{1,2}$")
    private val SIGN_INT = Regex("^\\d{1,9}$")
    private val BUG_FILTER = Regex("^(open|all|fixed|closed)$")
    private val REPORT_KIND = Regex("^(cheat|abuse|name|spam|break_server_rules|bug|idea|general)$")
    private fun clanTag(v: String?) = v != null && CLAN_TAG.matches(v)
    /**
     * Words are rejoined with single spaces before the length is measured, so the original spacing
     * is neither kept nor counted.
     */
    private fun clanText(a: List<String>) = a.isNotEmpty() && a.joinToString(" ").length in 1..256
    private val LIMIT_ARG = Regex("^\\d{1,3}$")
    /**
     * At most three digits reach toInt, so it cannot overflow, and the value must then fall in
     * 1..200. For example, "0" and "500" both fail.
     */
    private fun limitOk(v: String?) = v != null && v.matches(LIMIT_ARG) && v.toInt() in 1..200

    /**
     * Tokens split on whitespace outside quotes. For example, `say "hello world" ""` gives name
     * "say" and args ["hello world", ""]. A quote in the middle of a token joins its neighbours,
     * so `a"b c"d` becomes one token "ab cd". An unclosed quote carries the rest of the line into
     * the last token.
     */
    fun parse(raw: String): Parsed {
        val tokens = ArrayList<String>()
        val cur = StringBuilder()
        // Quotes group whitespace into one token; an empty quoted pair still yields a token
        var inQuote = false
        // This marks a token that has seen a quote, so an empty quoted pair is still emitted as an
        // empty string.
        var tokenStarted = false
        for (ch in raw.trim()) {
            when {
                ch == '"' -> { inQuote = !inQuote; tokenStarted = true }
                !inQuote && ch.isWhitespace() -> {
                    if (cur.isNotEmpty() || tokenStarted) tokens.add(cur.toString())
                    cur.setLength(0); tokenStarted = false
                }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty() || tokenStarted) tokens.add(cur.toString())
        // lowercase() here does not depend on the locale. A blank line yields an empty name.
        val n0 = tokens.removeFirstOrNull().orEmpty().lowercase()
        // The prefix is stripped only when the full name is unlisted. So "global.say" becomes
        // "say", while "global.teleport" keeps its own DANGEROUS entry.
        val n = if (n0.startsWith("global.") && n0 !in table) n0.removePrefix("global.") else n0
        return Parsed(n, tokens)
    }
}
