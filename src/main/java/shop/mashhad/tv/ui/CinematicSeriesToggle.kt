/*
 * Suspending wrapper that passes the series detail to toggleFavoriteSeries.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.data.AppGraph

internal suspend fun cinematicSeriesToggle(graph: AppGraph, detail: SeriesDetail) { toggleFavoriteSeries(graph, detail) }
