package app.raltavik.domain

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Parsea un timestamp dado como epoch en ms o como string ISO 8601 con fracción
 * de segundos opcional.
 *
 * Lenient: normaliza la fracción a 3 dígitos antes de intentar parsear; cualquier
 * formato desconocido cae en 0.
 */
object TimestampParser {

    private val FRACTION = Pattern.compile("\\.\\d+")

    /**
     * Tried in order. parse(String) accepts a matching prefix and ignores trailing text, so the
     * more specific patterns must come earlier.
     */
    private val PATTERNS: List<SimpleDateFormat> = listOf(
        patternOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
        patternOf("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        patternOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
        patternOf("yyyy-MM-dd'T'HH:mm:ssXXX"),
        patternOf("yyyy-MM-dd'T'HH:mm:ss.SSS"),
        patternOf("yyyy-MM-dd'T'HH:mm:ss")
    )

    /** Rellena o trunca la fracción a exactamente 3 dígitos para que SimpleDateFormat con SSS siempre matchee. */
    private fun normalizeFraction(s: String): String {
        val m = FRACTION.matcher(s)
        val sb = StringBuffer()
        while (m.find()) {
            val digits = m.group().substring(1) // sin el '.'
            val ms = when {
                // Example: ".5" becomes ".500" and ".123456" becomes ".123". This keeps
                // sub-millisecond digits from being read as extra milliseconds.
                digits.length >= 3 -> digits.substring(0, 3)
                else -> digits + "0".repeat(3 - digits.length)
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(".$ms"))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    private fun patternOf(p: String): SimpleDateFormat {
        return SimpleDateFormat(p, Locale.US).apply {
            // Strings without an offset are read as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    fun parse(s: String): Long {
        // An all-digit string is taken as epoch milliseconds before any pattern is tried.
        s.toLongOrNull()?.let { return it }
        val normalized = normalizeFraction(s)
        for (pat in PATTERNS) {
            try {
                // SimpleDateFormat keeps mutable state, and these instances are shared, so each
                // parse locks its pattern.
                synchronized(pat) {
                    pat.parse(normalized)?.time?.let { return it }
                }
            } catch (_: Exception) {
                // probá el siguiente formato
            }
        }
        // Unparseable input returns 0, which cannot be told apart from epoch zero.
        return 0L
    }
}
