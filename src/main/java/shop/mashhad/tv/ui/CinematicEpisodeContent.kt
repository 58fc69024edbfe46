/*
 * Draws one episode row with a progress badge, and plays that episode from position zero when
 * activated.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import shop.mashhad.tv.R
import shop.mashhad.tv.core.EpisodeItem
import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity
import shop.mashhad.tv.data.toPlayRequest

@Composable
internal fun LazyItemScope.CinematicEpisodeContent(
    index: Int,
    episodes: List<EpisodeItem>,
    progress: Map<String, ProgressEntity>,
    hasResume: Boolean,
    all: List<EpisodeItem>,
    firstTile: FocusRequester,
    play: (PlayRequest) -> Unit,
    shown: SeriesDetail,
) {
val episode = episodes[index]
            val watched = progress[episode.id]
            // Badge appears only at 10,000 ms or more; beyond 90% of a positive duration it shows
            // the watched label, otherwise clock text (95,000 of 100,000 ms shows watched, 90,000
            // shows the clock).
            val badge = watched?.takeIf { row -> row.positionMs >= 10_000 }?.let { row ->
                if (row.durationMs > 0 && row.positionMs > row.durationMs * 0.9) stringResource(R.string.watched) else clock(row.positionMs)
            }
            // firstTile attaches only to the first episode in all, and only when hasResume is
            // false.
            EpisodeLine(episode.number, episode.title, badge, firstTile.takeIf { !hasResume && episode.id == all.firstOrNull()?.id }) {
                play(episode.toPlayRequest(shown.title, shown.poster, shown.id, 0L))
            }
}
