/*
 * Holds one item; calling it with no arguments hands that same item to onOpen.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

internal class CategoryScreenSecondItemOpen(
    private val onOpen: (ItemEntity) -> Unit,
    private val item: ItemEntity,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
