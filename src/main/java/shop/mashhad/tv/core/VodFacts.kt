package shop.mashhad.tv.core

/** A movie's information sheet. */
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
