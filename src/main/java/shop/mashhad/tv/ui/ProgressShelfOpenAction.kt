/*
 * Stores the opened entry's kind and key in ShelfPlace, always under the row "continue", then
 * passes the entry, held in row, to onOpen.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ProgressEntity

internal class ProgressShelfOpenAction(
    private val kind: String,
    private val row: ProgressEntity,
    private val onOpen: (ProgressEntity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        ShelfPlace.kind = kind
        ShelfPlace.row = "continue"
        ShelfPlace.item = row.key
        onOpen(row)
    }
}
