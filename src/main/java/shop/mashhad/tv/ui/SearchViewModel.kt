package shop.mashhad.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import shop.mashhad.tv.core.FuzzySearch
import shop.mashhad.tv.core.SearchDoc
import shop.mashhad.tv.core.SearchText
import shop.mashhad.tv.core.ai.Taste
import shop.mashhad.tv.data.AppGraph

/** Local search over the catalog. */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class SearchViewModel(
    private val graph: AppGraph,
    startKind: String? = null,
) : ViewModel() {

    private val dao = graph.db.catalog()
    val query = MutableStateFlow("")

    // Null = all; otherwise movie/series/live.
    val filter = MutableStateFlow(startKind)

    // The chosen filter, else the kind the typed words hint at.
    val activeKind: StateFlow<String?> = combine(query, filter) { text, chosen -> chosen ?: SearchText.kindHint(text) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), startKind)

    /**
     * Only the query is debounced, so a filter or index change searches at once, and mapLatest
     * cancels any search still running when new input arrives.
     */
    val results: StateFlow<SearchResults> = combine(
        query.debounce(250),
        filter,
        graph.search.docs,
    ) { text, kind, docs -> Triple(text, kind, docs) }
        .mapLatest { (text, kind, docs) -> search(text, kind, docs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SearchResults())

    private suspend fun search(raw: String, chosen: String?, docs: List<SearchDoc>?): SearchResults {
        // The % and _ are removed before the length check, so "a%" counts as one character and
        // yields empty results.
        val q = raw.trim().replace("%", "").replace("_", "")
        val terms = SearchText.terms(q)
        if (q.length < 2 || terms.isEmpty()) {
            return SearchResults()
        }

        // No index yet: report indexing rather than empty results.
        if (docs == null) {
            return SearchResults(preparing = true)
        }

        // A kind, chosen or hinted by the query, widens each row's cutoff.
        val kind = chosen ?: SearchText.kindHint(q)
        val inKind = kind != null
        val cutoff = if (inKind) 150 else 40

        // Plot/keyword hits load on IO; ranking then runs on Default.
        val plotHits = withContext(Dispatchers.IO) {
            // Each term keeps its own entry, empty when shorter than 3, so the list stays
            // index-aligned with terms.
            terms.map { term ->
                if (term.length >= 3) {
                    plotVariants(term).flatMap {
                        dao.plotKeys(it)
                    }.toSet()
                } else {
                    emptySet()
                }
            }
        }
        // Rank everything, then keep the top keys per kind.
        val ranked = withContext(Dispatchers.Default) {
            // The ranking itself is unlimited; each kind's cutoff is applied below.
            FuzzySearch.rank(terms, docs, kind, Int.MAX_VALUE, plotHits)
        }
        // Each list keeps the ranked order. With a kind the cap is 150 per list, otherwise 40.
        val movies = ranked.asSequence().filter { it.startsWith("movie:") }.take(cutoff).toList()
        val series = ranked.asSequence().filter { it.startsWith("series:") }.take(cutoff).toList()
        val live = ranked.asSequence().filter { it.startsWith("live:") }.take(cutoff).toList()

        // On-device vector search; keys already found lexically are left out.
        val known = (movies + series).toHashSet()
        val meaning = meaningSearch(q, kind, already = known)

        // Load rows in chunks of 400 keys, then re-map them onto the ranked key order.
        val rows = withContext(Dispatchers.IO) {
            (movies + series + live + meaning).distinct()
                .chunked(400)
                .flatMap { dao.itemsByKeys(it) }
        }
        // Rows come back in chunk order, so this map restores the ranked order, and keys without a
        // row are dropped.
        val byKey = rows.associateBy { it.key }
        return SearchResults(
            movies = movies.mapNotNull { byKey[it] },
            series = series.mapNotNull { byKey[it] },
            channels = live.mapNotNull { byKey[it] },
            searched = true,
            meaning = meaning.mapNotNull { byKey[it] },
        )
    }

    /**
     * Plot terms to look up for [term]: the term itself, plus a variant
     * ending in ة when the term ends in ه.
     */
    private fun plotVariants(term: String): List<String> = listOfNotNull(
        term,
        term.takeIf { it.endsWith("ه") }?.let { it.dropLast(1) + "ة" },
    )

    /**
     * Semantic hits for free-text queries: the nearest stored vectors of the
     * kind, minus the keys in [already]. Skipped for short queries and for
     * live channels.
     */
    private suspend fun meaningSearch(q: String, kind: String?, already: Set<String>): List<String> {
        // A missing embedding also yields no semantic hits.
        if (q.length < 3 || kind == "live") return emptyList()
        val vec = graph.assistant.embedQuery(q) ?: return emptyList()
        return withContext(Dispatchers.Default) {
            val pool = graph.assistant.vectors
                .let { kind?.let { k -> it.filterKeys { key -> key.startsWith("$k:") } } ?: it }
            // Known keys are dropped from the 40 nearest, so fewer than 24 hits can come back.
            Taste.nearest(vec, pool, 40).map { it.first }
                .filterNot { it in already }
                .take(24)
        }
    }
}
