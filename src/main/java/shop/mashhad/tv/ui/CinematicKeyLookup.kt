/*
 * Turns an episode key selector into an index-based lookup over lines.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.core.EpisodeItem

private fun CinematicKeyLookup(lines: List<EpisodeItem>, key: (EpisodeItem) -> Any) = { index: Int -> key(lines[index]) }
