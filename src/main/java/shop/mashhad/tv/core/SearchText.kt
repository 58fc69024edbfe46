package shop.mashhad.tv.core

/**
 * Normalization for catalog search: Arabic/Persian variants of the same letters
 * and Arabic-Indic/Persian digits collapse to one canonical form.
 */
object SearchText {
    fun normalize(raw: String): String {
        val sb = StringBuilder(raw.length)
        for (c0 in raw.lowercase()) {
            val c = when (val ci = c0.code) {
                0x0622, 0x0623, 0x0625, 0x0671 -> 'ا' // آ أ إ ٱ → ا
                0x0629 -> 'ه'               // ة → ه
                0x0649 -> '\u064A'          // ى → ي
                0x0624 -> 'و'               // ؤ → و
                0x0626 -> '\u064A'          // ئ → ي
                in 0x0660..0x0669 -> (ci - 0x0660 + '0'.code).toChar() // Arabic-Indic
                in 0x06F0..0x06F9 -> (ci - 0x06F0 + '0'.code).toChar() // Persian digits
                else -> c0
            }
            sb.append(c)
        }
        var s = sb.toString()
        s = s.replace(DIACRITICS, "")
        s = s.replace(SEPARATORS, " ")
        return s.trim()
    }

    private val DIACRITICS = Regex("")
    private val SEPARATORS = Regex("")

    /** Words that only mark the kind of item; they are left out of the search terms. */
    private val MOVIE_WORDS = setOf("", "", "", "", "")
    private val SERIES_WORDS = setOf("", "", "")
    private val LIVE_WORDS = setOf("", "", "", "", "")

    /** Up to [max] distinct search terms, longest first. */
    fun terms(query: String, max: Int = 3): List<String> =
        normalize(query).split(*charArrayOf())
            .filter { it.isNotBlank() && it !in MOVIE_WORDS && it !in SERIES_WORDS && it !in LIVE_WORDS }
            .distinct()
            .sortedByDescending { it.length }
            .take(max)

    /** Kind the query's wording asks for ("movie", "series" or "live"), if any. */
    fun kindHint(query: String): String? {
        val parts = normalize(query).split(*charArrayOf()).toSet()
        return when {
            parts.any { it in MOVIE_WORDS } -> "movie"
            parts.any { it in SERIES_WORDS } -> "series"
            parts.any { it in LIVE_WORDS } -> "live"
            else -> null
        }
    }
}
