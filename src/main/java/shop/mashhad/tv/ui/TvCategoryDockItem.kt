package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import shop.mashhad.tv.data.CategoryEntity

/** One category line in the TV dock; it is only focused while the category pane (0) is active. */
private fun tvCategoryDockItem(
    categories: List<CategoryEntity>,
    pane: Int,
    categoryIndex: Int,
    openedIndex: Int,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    DockLine(categories[index].name, null, pane == 0 && index == categoryIndex, index == openedIndex, false, 2)
}
