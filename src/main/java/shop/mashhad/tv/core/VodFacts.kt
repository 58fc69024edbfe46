package shop.mashhad.tv.core

/** Ficha de información de una película. */
data class VodFacts(
    val plot: String?,
    val genre: String?,
    val released: String?,
    val duration: String?,
    val rating: String?,
    val director: String?,
    val cast: String?,
    val cover: String?,
)
