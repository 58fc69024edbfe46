/*
 * Holds a kind and a category row; calling it with no arguments passes the kind and that row's
 * categoryId to onCategory.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.CategoryEntity

internal class BrowseScreenCategoryOpen(
    private val onCategory: (String, String) -> Unit,
    private val kind: String,
    private val row: CategoryEntity,
) : () -> Unit {
    override fun invoke() {
        onCategory(kind, row.categoryId)
    }
}
