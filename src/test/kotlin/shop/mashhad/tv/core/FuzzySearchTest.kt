/*
 * Fixes FuzzySearch.rank's order on five set documents, splitting each query with SearchText.terms
 * as the app does. The rank helper passes the same plot-match set for every query term, so a plot
 * hit counts for all terms. kind narrows results to one content kind, and 10 caps how many come
 * back.
 */
package shop.mashhad.tv.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FuzzySearchTest {
    private val docs = listOf(
        FuzzySearch.doc("movie:1", "movie", "Batman", "Action", 10),
        FuzzySearch.doc("movie:2", "movie", "Batmen", "Action", 20),
        FuzzySearch.doc("live:3", "live", "Batman TV", "News", 30),
        FuzzySearch.doc("series:4", "series", "أحمد والبحر ٢", "دراما", 40),
        FuzzySearch.doc("movie:5", "movie", "The Quiet Sea", "Drama", 50),
    )

    private fun rank(query: String, kind: String? = null, plot: Set<String> = emptySet()): List<String> {
        val terms = SearchText.terms(query)
        return FuzzySearch.rank(terms, docs, kind, 10, terms.map { plot })
    }

    @Test
    fun ranksExactThenPrefixThenCloseSpellings() {
        // Exact title first, then the prefix match on the longer live title, then the one-letter
        // spelling change.
        assertEquals(listOf("movie:1", "live:3", "movie:2"), rank("Batman"))
        // A misspelling still finds all three; equal scores go newest first.
        assertEquals(listOf("live:3", "movie:2", "movie:1"), rank("batmn"))
    }

    @Test
    fun foldsArabicVariantsAndDigits() {
        assertEquals(listOf("series:4"), rank("إحمد"))
        assertEquals(listOf("series:4"), rank("البحر 2"))
    }

    @Test
    fun kindFilterPlotHitsAndNonsense() {
        assertEquals(listOf("live:3"), rank("batman", kind = "live"))
        assertEquals(listOf("movie:5"), rank("whales", plot = setOf("movie:5")))
        assertEquals(emptyList<String>(), rank("zqxjv"))
    }
}
