package shop.mashhad.tv.core

/**
 * Typo-tolerant catalog search. Titles and category names go through the same [SearchText] calls
 * as the query, so both sides are normalised alike.
 */
object FuzzySearch {

    /** The index entry of one catalog row. */
    fun doc(key: String, kind: String, title: String, categoryName: String?, added: Long) = SearchDoc(
        key,
        kind,
        SearchText.terms(title, Int.MAX_VALUE).toTypedArray(),
        SearchText.terms(categoryName.orEmpty(), Int.MAX_VALUE).toTypedArray(),
        added,
    )

    /**
     * Keys of the [docs] of [kind] (any kind when null) that match every term, best first: a title
     * equal to the term, starting with it, holding it, then close spellings, then category names,
     * then plot hits ([plotHits] is index-aligned with [terms]). Ties go to the newest.
     */
    fun rank(terms: List<String>, docs: List<SearchDoc>, kind: String?, limit: Int, plotHits: List<Set<String>>): List<String> =
        docs.asSequence()
            .filter { kind == null || it.kind == kind }
            .mapNotNull { doc ->
                var total = 0
                for ((i, term) in terms.withIndex()) {
                    val score = maxOf(
                        doc.words.maxOfOrNull { titleScore(term, it) } ?: 0,
                        if (doc.categoryWords.any { term in it }) 10 else 0,
                        if (plotHits.getOrNull(i)?.contains(doc.key) == true) 5 else 0,
                    )
                    if (score == 0) return@mapNotNull null
                    total += score
                }
                doc to total
            }
            .sortedWith(compareByDescending<Pair<SearchDoc, Int>> { it.second }.thenByDescending { it.first.added })
            .take(limit)
            .map { it.first.key }
            .toList()

    // Close spellings count letters only, not spaces: up to 4 letters must be spelt right; 5 to 8
    // allow one typo, longer terms two.
    private fun titleScore(term: String, word: String): Int = when {
        word == term -> 100
        word.startsWith(term) -> 80
        term in word -> 60
        else -> {
            val letters = term.filter { it != ' ' }
            typos(letters, word.filter { it != ' ' }).let { if (it <= minOf(2, (letters.length - 1) / 4)) 40 - 10 * it else 0 }
        }
    }

    /** Fewest edits that turn [term] into some stretch of [word] (free start and end). */
    private fun typos(term: String, word: String): Int {
        var prev = IntArray(word.length + 1)
        for (i in 1..term.length) {
            val cur = IntArray(word.length + 1).also { it[0] = i }
            for (j in 1..word.length) {
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + if (term[i - 1] == word[j - 1]) 0 else 1)
            }
            prev = cur
        }
        return prev.min()
    }
}
