package dev.luna.nyxwatch

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.IconCompat

import dev.luna.nyxwatch.core.Copy

import java.util.Locale

/**
 * Publishes the saved servers as launcher shortcuts. Tapping one opens the app on that server.
 */
object Shortcuts {
    /** How many shortcuts to publish at most. */
    const val MAX = 4

    /** Label length limit handed to [Copy.truncate]. */
    private const val LABEL_MAX = 24

    /**
     * Prefix on every shortcut id, so [publish] can find the stale ones to disable without
     * touching shortcuts that are not ours.
     */
    const val ID_PREFIX = "server:"

    private const val LILAC = 0xFFC4B5FD.toInt()
    private const val INK = 0xFF0B0B0F.toInt()

    /** One shortcut, before it is bound to an icon — pure data, testable without a Context. */
    data class Spec(val id: String, val label: String, val color: Int, val rank: Int) {
        /**
         * The first letter or digit of the label, after skipping a leading bracketed tag such as
         * "[pve]"; falls back to the whole label, then to "?".
         */
        val initial: String get() {
            // Strips one leading tag in [], <>, () or {}: "[pve] alpha" gives "A", while "[42]"
            // strips to nothing, so the letter comes from the whole label, "4".
            val kindTag = Regex("""^\s*(\[[^\]]*\]|<[^>]*>|\([^)]*\)|\{[^}]*\})\s*""")
            val stripped = kindTag.replace(label, "")
            val letter = Regex("[\\p{L}\\p{N}]")
            val first = letter.find(stripped) ?: letter.find(label)
            return (first?.value ?: "?").uppercase(Locale.ROOT)
        }
        val link: String get() = "nyxcontrol://?server=${percentEncode(id)}"
        val shortcutId: String get() = ID_PREFIX + id
    }

    /**
     * Percent-encodes [s] as UTF-8 for the link's query string; only unreserved characters
     * (letters, digits, `-`, `.`, `_`, `~`) are left as they are.
     */
    fun percentEncode(s: String): String =
        buildString {
            for (byte in s.toByteArray(Charsets.UTF_8)) {
                // Bytes are signed, so the mask maps them to 0..255 and 0xC3 does not come out
                // negative.
                val code = byte.toInt() and 0xFF
                // Bytes from 0x80 up never match the ASCII ranges, so multi-byte characters are
                // always escaped: "é" becomes "%C3%A9".
                val char = code.toChar()
                if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                    char == '-' || char == '.' || char == '_' || char == '~'
                ) {
                    append(char)
                } else {
                    append('%').append("%02X".format(Locale.ROOT, code))
                }
            }
        }

    /**
     * `#RRGGBB` or `#AARRGGBB`, the `#` optional; six digits get full alpha. Null if it does not
     * parse.
     */
    fun parseColor(hex: String?): Int? {
        val text = hex?.trim()?.removePrefix("#") ?: return null
        if (text.length != 6 && text.length != 8) return null
        val value = text.toLongOrNull(16) ?: return null
        // Six digits get full alpha OR'd in, so "336699" gives 0xFF336699; eight digits keep their
        // own alpha after narrowing to Int.
        return (if (text.length == 6) value or 0xFF000000L else value).toInt()
    }

    /**
     * The servers worth a launcher shortcut, in the given order, capped at [max]. Entries without
     * an id or label are skipped, as are repeated ids. Plain data, so it is testable away from
     * Android's launcher API.
     */
    fun plan(servers: List<Map<String, Any?>>, max: Int = MAX): List<Spec> {
        val plan = mutableListOf<Spec>()
        val seen = HashSet<String>()
        for (server in servers) {
            // Checked before each entry, so a max of zero or less yields an empty plan.
            if (plan.size >= max) break
            val id = (server["id"] as? String)?.trim().orEmpty()
            val label = Copy.truncate(Copy.clean((server["label"] as? String) ?: ""), LABEL_MAX)
            // Short-circuit order: an id is recorded as seen only once it also has a label, so a
            // later entry with that id and a usable label is still taken.
            if (id.isEmpty() || label.isEmpty() || !seen.add(id)) continue
            // Rank is the position in the plan, so ranks run 0, 1, 2… without gaps from skipped
            // entries.
            plan += Spec(id, label, parseColor(server["color"] as? String) ?: LILAC, plan.size)
        }
        return plan
    }

    fun publish(context: Context, servers: List<Map<String, Any?>>) {
        // The cap stays between 1 and MAX.
        val plan = plan(servers, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context).coerceIn(1, MAX))
        val infos = plan.map { spec ->
            // Targeted at this package, so the link is opened by this app.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(spec.link))
                .setPackage(context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ShortcutInfoCompat.Builder(context, spec.shortcutId)
                .setShortLabel(spec.label)
                .setLongLabel("Open ${spec.label}")
                .setIcon(IconCompat.createWithAdaptiveBitmap(monogram(context, spec)))
                .setIntent(intent)
                .setRank(spec.rank)
                .build()
        }
        ShortcutManagerCompat.setDynamicShortcuts(context, infos)
        // Disable the shortcuts with our prefix that are no longer part of the plan.
        val live = infos.map { it.id }.toHashSet()
        val stale = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED).map { it.id }
            .filter { it.startsWith(ID_PREFIX) && it !in live }
        if (stale.isNotEmpty()) {
            ShortcutManagerCompat.disableShortcuts(context, stale, "This server was removed from Nyx Control")
        }
    }

    /**
     * The shortcut icon: the server's colour with its initial drawn in the middle.
     */
    private fun monogram(context: Context, spec: Spec): Bitmap {
        val size = 432
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(spec.color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = INK
        paint.typeface = ResourcesCompat.getFont(context, R.font.nyx_sans_medium) ?: Typeface.DEFAULT
        // 26% of 432, about 112 px.
        paint.textSize = size * 0.26f
        paint.textAlign = Paint.Align.CENTER
        // Baseline that centres the glyph vertically.
        val baseline = size / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(spec.initial, size / 2f, baseline, paint)
        return bitmap
    }
}
