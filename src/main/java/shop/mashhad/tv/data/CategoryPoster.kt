package shop.mashhad.tv.data

/** A category named by a poster from it — see [CatalogDao.categoryPosters]. */
data class CategoryPoster(
    val categoryId: String,
    val poster: String,
)
