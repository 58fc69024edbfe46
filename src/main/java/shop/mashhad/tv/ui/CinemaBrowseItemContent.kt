/*
 * Renders one lazy-list entry as a CategoryShelf for genres[index], writing any item given to its
 * fifth callback into pendingState.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity

/**
 * index must be a valid position in genres; onCategory receives that genre's categoryId, not the
 * whole entity.
 */
@Composable
private fun LazyItemScope.CinemaBrowseItemContent(
    index: Int,
    genres: List<CategoryEntity>,
    graph: AppGraph,
    kind: String,
    phone: Boolean,
    onOpen: (ItemEntity) -> Unit,
    onCategory: (String) -> Unit,
    pendingState: MutableState<ItemEntity?>,
) { CategoryShelf(graph, kind, genres[index], phone, { pendingState.value = it }, onOpen, { onCategory(genres[index].categoryId) }) }
