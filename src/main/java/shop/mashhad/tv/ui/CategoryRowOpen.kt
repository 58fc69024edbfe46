/*
 * Holds one category row; calling it with no arguments passes that row's categoryId to onOpen.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.CategoryEntity

internal class CategoryRowOpen(
    private val onOpen: (String) -> Unit,
    private val row: CategoryEntity,
) : () -> Unit {
    override fun invoke() {
        onOpen(row.categoryId)
    }
}
