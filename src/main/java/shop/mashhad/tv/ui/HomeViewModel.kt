/*
 * Exposes the home screen's data as StateFlows read from the catalog DAO: watch progress, live,
 * movie and series categories, the 20 most recent movies and series, and assistant suggestions.
 * Each flow is shared in viewModelScope with an empty-list start value and stays active for 5
 * seconds after its last collector leaves. Construction triggers a library refresh only while
 * refreshedThisRun is false, and refreshing reports whether that refresh is running.
 */
package shop.mashhad.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import shop.mashhad.tv.ai.SuggestionGroup
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CatalogDao
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.ProgressEntity

class HomeViewModel(private val graph: AppGraph) : ViewModel() {

    private val dao: CatalogDao = graph.db.catalog()

    /**
     * WhileSubscribed(5_000) keeps the DAO query alive for 5 seconds after the last collector
     * stops, so a brief gap such as a screen rotation does not restart it.
     */
    val progress: StateFlow<List<ProgressEntity>> =
        dao.progress().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val live: StateFlow<List<CategoryEntity>> =
        dao.categories("live").stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val movies: StateFlow<List<CategoryEntity>> =
        dao.categories("movie").stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val series: StateFlow<List<CategoryEntity>> =
        dao.categories("series").stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val recentMovies: StateFlow<List<ItemEntity>> =
        dao.recent("movie", 20).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recentSeries: StateFlow<List<ItemEntity>> =
        dao.recent("series", 20).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * True while refreshEnabled runs; refresh reads it to skip a call that arrives mid-refresh.
     */
    val refreshing = MutableStateFlow(false)

    /** Suggestions, rebuilt (debounced) whenever watch data, favorites or the assistant version change; skipped while the assistant is paused. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val suggestions: StateFlow<List<SuggestionGroup>> = combine(
        dao.progress(), dao.favorites(), graph.assistant.version
    ) { _, _, _ -> Unit }
        .debounce(1_500)
        .filter { !graph.assistant.paused }
        .mapLatest { runCatching { graph.assistant.suggestions() }.getOrElse { emptyList() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // The flag is set before refresh starts, so later HomeViewModel instances skip the
        // automatic refresh while it stays true.
        if (!refreshedThisRun) { refreshedThisRun = true; refresh() }
    }

    /** Forgets one continue-watching entry. */
    fun forget(key: String) {
        viewModelScope.launch { dao.deleteProgress(key) }
    }

    fun refresh() {
        if (refreshing.value) return
        viewModelScope.launch {
            refreshing.value = true
            graph.library.refreshEnabled()
            refreshing.value = false
        }
    }
}
