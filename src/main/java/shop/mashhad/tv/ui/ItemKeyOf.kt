package shop.mashhad.tv.ui

// Maps a lazy-list index to the key of the item at that index.
internal class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
  /**
   * index must lie within items, or List.get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any =
      key(items[index])
}
