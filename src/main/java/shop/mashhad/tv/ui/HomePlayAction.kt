/*
 * When invoked, turns the progress row into a play request using graph and passes it to onPlay.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity

private class HomePlayAction(
    private val onPlay: (PlayRequest) -> Unit,
    private val row: ProgressEntity,
    private val graph: AppGraph,
) : () -> Unit {
    override fun invoke() {
        onPlay(row.toRequest(graph))
    }
}
