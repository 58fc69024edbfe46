package shop.mashhad.tv.core

/** Detalle de una serie con sus episodios agrupados por temporada. */
data class SeriesDetail(
    val id: String,
    val title: String,
    val poster: String?,
    val plot: String?,
    val seasons: List<Pair<Int, List<EpisodeItem>>>,
)
