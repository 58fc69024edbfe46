package shop.mashhad.tv.core

/** Flags category names that look adult-only, in English and Arabic. */
object AdultCategoryFilter {
    /**
     * English words need word boundaries; Arabic stems match anywhere inside a name.
     */
    private val patterns = listOf(
        Regex("(?i)\\badult\\b"),
        Regex("(?i)\\bxxx\\b"),
        Regex("(?i)\\bporn\\b"),
        Regex("18\\s*\\+"),
        Regex("\\+\\s*18"),
        Regex("للكبار"),
        Regex("اباح"),
        Regex("إباح"),
    )

    fun isAdult(name: String): Boolean = patterns.any { it.containsMatchIn(name) }
}
