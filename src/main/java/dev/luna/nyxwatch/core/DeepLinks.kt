package dev.luna.nyxwatch.core

/**
 * In-app links carried by notifications.
 *
 * `nyxcontrol://player/<steamid>` → player screen, `nyxcontrol://` → home.
 */
object DeepLinks {
    const val HOME = "nyxcontrol://"
    /** Link to the server screen. */
    const val RESTART = "nyxcontrol://server"

    /** A player link for a numeric steam id of up to 20 digits, else home. */
    fun player(steamId: String): String {
        // Whole-string match of ASCII digits only; anything else goes home rather than into the
        // path.
        return if (Regex("\\d{1,20}").matches(steamId)) "nyxcontrol://player/$steamId" else HOME
    }

    fun report(id: Long): String = "nyxcontrol://reports/$id"

    /**
     * Injects `server=<profileId>` so the phone switches to the right server
     * before routing a player/report link.
     *
     * Only the app's own scheme is touched: any other link passes through
     * verbatim.
     */
    fun withServer(link: String, profileId: String?): String {
        val id = cleanProfileId(profileId.orEmpty())
        // Null or invalid ids and other schemes leave the link unchanged.
        if (id.isEmpty() || !link.startsWith("nyxcontrol://")) return link
        val sep = if ('?' in link) "&" else "?"
        return "$link${sep}server=$id"
    }

    /**
     * A server profile id, trimmed: 1..64 of [A-Za-z0-9_-], else empty.
     */
    fun cleanProfileId(id: String): String =
        id.trim().takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,64}")) }.orEmpty()
}
