/*
 * Draws the catalog item at one index as a CinemaPoster whose focus and open actions are
 * remembered and bound to that item. It can also give that poster a shared focus requester so
 * focus comes back to the item last opened.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import shop.mashhad.tv.data.ItemEntity

internal class ItemShelfItems(
    private val items: List<ItemEntity>,
    private val phone: Boolean,
    private val restore: Boolean,
    private val focus: FocusRequester,
    private val onFocus: (ItemEntity) -> Unit,
    private val kind: String,
    private val row: String,
    private val onOpen: (ItemEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CinemaPoster(
            item.title,
            item.poster,
            isPhone = phone,
            focusRequester = if (restore && item.key == ShelfPlace.item) {
                focus
            } else {
                null
            },
            onFocus = remember(onFocus, item, {
                ItemShelfFocusAction(onFocus, item)
            }),
            onSelect = remember(kind, row, item, onOpen, calculation = {
                ItemShelfOpenAction(kind, row, item, onOpen)
            }),
        )
    }
}
