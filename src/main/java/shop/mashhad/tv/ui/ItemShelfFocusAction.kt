/*
 * Binds one item to onFocus so the callback can run with no arguments.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

internal class ItemShelfFocusAction(
    private val onFocus: (ItemEntity) -> Unit,
    private val item: ItemEntity,
) : () -> Unit {
    override fun invoke() {
        onFocus(item)
    }
}
