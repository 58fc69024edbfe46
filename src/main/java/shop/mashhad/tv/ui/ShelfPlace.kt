package shop.mashhad.tv.ui

// Process-wide holder for the last shelf position on home (kind, row and item).
object ShelfPlace {
    /**
     * All three start null, meaning no saved position, and last for the whole process.
     */
    var kind: String? = null
    var row: String? = null
    var item: String? = null
}
