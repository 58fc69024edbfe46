package shop.mashhad.tv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

import shop.mashhad.tv.core.FuzzySearch
import shop.mashhad.tv.core.SearchDoc

/**
 * A reactive search catalogue built from the DB, joining each row with its category name, so it
 * always reflects the latest rows and categories. Null until the first emission.
 */
class SearchIndex(db: MashhadDatabase) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dao = db.catalog()

    /**
     * Rebuilt whenever either the rows or the categories change. Lazily starts on the first
     * collector and then keeps running in scope; null means no list has been built yet.
     */
    val docs: StateFlow<List<SearchDoc>?> =
        combine(dao.searchRows(), dao.allCategories()) { rows, cats ->
            val names = cats.associate { "${it.kind}:${it.categoryId}" to it.name }
            rows.map {
                FuzzySearch.doc(
                    it.key, it.kind, it.title,
                    names["${it.kind}:${it.categoryId}"], it.added,
                )
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(scope, SharingStarted.Lazily, null)
}
