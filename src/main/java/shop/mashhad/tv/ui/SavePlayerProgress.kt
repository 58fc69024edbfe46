/*
 * Builds one progress record from the playing request and the given position and duration, then
 * writes it through the catalog's upsert, stamped with the current wall-clock time.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity

// Stores the playback position and duration of the current item, keyed as "kind:id".
internal suspend fun savePlayerProgress(graph: AppGraph, current: PlayRequest, position: Long, duration: Long) {
    // The key depends only on kind and id, so repeated saves for one item target the same key; for
    // example, kind movie with id 42 gives movie:42.
    graph.db.catalog().upsertProgress(
        ProgressEntity(
            key = current.kind + ":" + current.id,
            kind = current.kind,
            refId = current.id,
            title = current.title,
            poster = current.poster,
            subtitle = current.subtitle,
            extension = current.extension,
            positionMs = position,
            durationMs = duration,
            updatedAt = System.currentTimeMillis()
        )
    )
}
