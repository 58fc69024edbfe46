/*
 * Click handler that hands the captured item to onDetail when invoked.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.ItemEntity

private class HomeDetailClick5(
    private val onDetail: (ItemEntity) -> Unit,
    private val item: ItemEntity,
) : () -> Unit {
    override fun invoke() = onDetail(item)
}
