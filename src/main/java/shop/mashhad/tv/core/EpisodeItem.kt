/*
 * Holds one episode: season, number, title, optional extension and direct source.
 */
package shop.mashhad.tv.core

data class EpisodeItem(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val extension: String?,
    val directSource: String?,
)
