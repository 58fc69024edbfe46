/*
 * Renders one category row of a lazy list by index, labelling it from the item's name and flagging
 * it from the shared set of pinned category ids.
 */
package shop.mashhad.tv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import shop.mashhad.tv.data.CategoryEntity

// Pinned rows get the mark appended to their name.
class PackagesScreenCategoryItem(
    private val items: List<CategoryEntity>,
    private val mark: String,
    private val context: Context,
    private val pinned: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be inside items, or this throws.
        val c = items[i]
        // Pinned state is matched by categoryId, not by name, and reading pinned.value here
        // recomposes the row whenever the set changes.
        val isPinned = pinned.value.contains(c.categoryId)
        // The click action is remembered on context and the category, so it is rebuilt only when
        // either of them changes.
        CategoryLine(
            if (isPinned) "${c.name}  •  $mark" else c.name,
            null,
            isPinned,
            onClick = remember(context, c) { PinToggleAction(context, c) },
        )
    }
}
