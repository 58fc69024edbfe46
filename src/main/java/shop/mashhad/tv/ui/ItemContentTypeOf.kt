package shop.mashhad.tv.ui

// Maps a lazy-list index to the content type of the item at that index.
internal class ItemContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * index must lie within items. The returned content type may be null.
   */
  override fun invoke(index: Int): Any? =
      contentType(items[index])
}
