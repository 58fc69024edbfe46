/*
 * Builds a click action that records kind, the "favorite" row and the row key in ShelfPlace, then
 * calls onOpen after ShelfPlace is updated.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.FavoriteEntity

internal fun FavoriteOpenAction(kind: String, row: FavoriteEntity, onOpen: (FavoriteEntity) -> Unit) = {
    ShelfPlace.kind = kind
    ShelfPlace.row = "favorite"
    ShelfPlace.item = row.key
    onOpen(row)
}
