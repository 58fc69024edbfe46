/*
 * Converts between domain items, storable rows and player requests, and defines shared constants.
 * Catalog rows get the composite key "kind:id", which doubles as the row's open path "kind/id",
 * and a normalized title for searching. For release dates, the year is the first 19xx or 20xx run,
 * so "2019-05-01" gives "2019"; with no such run, the first ten characters are kept.
 */
package shop.mashhad.tv.data

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

import shop.mashhad.tv.BuildConfig
import shop.mashhad.tv.core.EpisodeItem
import shop.mashhad.tv.core.MediaItem
import shop.mashhad.tv.core.SearchText
import shop.mashhad.tv.core.VodFacts

/**
 * Declared once at top level, so every Context shares the DataStore backed by the
 * "bootstrap_cache" file.
 */
internal val Context.bootstrapStore by preferencesDataStore("bootstrap_cache")

/**
 * All eight fields are null: a VodFacts carrying no metadata.
 */
internal val EMPTY_FACTS = VodFacts(null, null, null, null, null, null, null, null)

/**
 * The version name comes from the build, so the agent string changes with each release.
 */
const val USER_AGENT = "Mashhad/${BuildConfig.VERSION_NAME} Android"

/** Domain item → storable catalog row. */
internal fun MediaItem.toEntity() = ItemEntity(
    key = "$kind:$id", kind = kind, refId = id, categoryId = categoryId,
    title = title, poster = poster, extension = extension, plot = plot, added = added,
    number = number, searchKey = SearchText.normalize(title),
    orderIndex = number, openUrl = "$kind/$id",
)

/** A resolved episode → a complete play request for the player. */
fun EpisodeItem.toPlayRequest(
    seriesTitle: String,
    poster: String?,
    seriesId: String? = null,
    resumeMs: Long = 0,
): PlayRequest = PlayRequest(
    kind = "episode",
    id = id,
    title = title,
    poster = poster,
    extension = extension,
    directSource = directSource,
    resumeMs = resumeMs,
    subtitle = seriesTitle,
    seriesId = seriesId,
)

/** Decoded server metadata → a storable detail row (year pulled loosely from `released`). */
fun VodFacts.toDetail(key: String, now: Long) = DetailEntity(
    key = key,
    genre = genre,
    plot = plot,
    cast = cast,
    director = director,
    year = released?.let { Regex("(19|20)\\d{2}").find(it)?.value ?: it.take(10) },
    rating = rating,
    fetchedAt = now,
)
