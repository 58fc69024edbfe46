/*
 * Wraps one category row as a no-argument callback that passes the context and the row's
 * categoryId to PinnedPackages.toggle.
 */
package shop.mashhad.tv.ui

import android.content.Context
import shop.mashhad.tv.data.CategoryEntity

internal class PinToggleAction(
    private val context: Context,
    private val row: CategoryEntity,
) : () -> Unit {
  override fun invoke() {
      PinnedPackages.toggle(context, row.categoryId)
  }
}
