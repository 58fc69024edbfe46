/*
 * Records the opened item's kind, row and key in ShelfPlace, then passes the item to onOpen.
 * ItemShelfItems later compares ShelfPlace.item with item keys to decide which poster gets focus
 * back.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

internal class ItemShelfOpenAction(
    private val kind: String,
    private val row: String,
    private val item: ItemEntity,
    private val onOpen: (ItemEntity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // ShelfPlace is written before onOpen runs, so the place is already stored when that
        // callback runs.
        ShelfPlace.kind = kind
        ShelfPlace.row = row
        ShelfPlace.item = item.key
        onOpen(item)
    }
}
