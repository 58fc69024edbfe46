/*
 * Turns an episode content-type selector into an index-based lookup over lines.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.core.EpisodeItem

private fun CinematicTypeLookup(lines: List<EpisodeItem>, contentType: (EpisodeItem) -> Any?) = { index: Int -> contentType(lines[index]) }
