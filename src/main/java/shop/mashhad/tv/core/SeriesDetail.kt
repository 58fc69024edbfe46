package shop.mashhad.tv.core

/** A series with its episodes grouped by season. */
data class SeriesDetail(
    val id: String,
    val title: String,
    val poster: String?,
    val plot: String?,
    val seasons: List<Pair<Int, List<EpisodeItem>>>,
)
