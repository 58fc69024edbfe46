package shop.mashhad.tv.data

import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import shop.mashhad.tv.core.ConfigException
import shop.mashhad.tv.core.FeatureFlags
import shop.mashhad.tv.core.MediaItem
import shop.mashhad.tv.core.ProviderMapper
import shop.mashhad.tv.core.ProviderUrls
import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.core.VodFacts

/**
 * Syncs the provider's catalog (categories, items and detail rows) into Room
 * and resolves direct playback URLs for items, using the credentials and
 * provider bases of the current session.
 */
class LibraryRepository(
    private val http: OkHttpClient,
    private val db: MashhadDatabase,
    private val session: SessionRepository,
    private val direct: DirectSources,
) {
    /** True while a whole-library sync is in flight. */
    @Volatile
    var refreshing: Boolean = false
        private set

    /**
     * Refreshes the catalog for every kind enabled by the session config's
     * feature flags, in parallel.
     */
    suspend fun refreshEnabled() {
        withContext(Dispatchers.IO) {
            // The finally block resets the flag on failure and cancellation too.
            refreshing = true
            try {
                refreshKinds()
            } finally {
                refreshing = false
            }
        }
    }

    private suspend fun refreshKinds() {
        // Without a session config, the default flags decide which kinds are synced.
        val features = session.config?.features ?: FeatureFlags()
        val kinds = buildList {
            if (features.liveTv) add("live")
            if (features.movies) add("movie")
            if (features.series) add("series")
        }
        // An exception escaping one kind's refresh cancels the other kinds and is rethrown to the
        // caller.
        coroutineScope { kinds.map { kind -> async { refresh(kind) } }.awaitAll() }
    }

    /** Refreshes every category + item list of one [kind] (live/movie/series). */
    suspend fun refresh(kind: String) {
        withContext(Dispatchers.IO) {
            val (base, user, pass) = session.credentials() ?: return@withContext

            val categories =
                try {
                    ProviderMapper.categories(get(ProviderUrls.api(base, user, pass, categoryAction(kind))), kind)
                } catch (e: IOException) {
                    // A failed category fetch returns before anything is cleared, so the stored
                    // catalog for this kind stays as it was.
                    return@withContext
                } catch (e: ConfigException) {
                    return@withContext
                }

            val dao = db.catalog()
            // Categories are wiped before streams are fetched; if the provider returns none, the
            // kind is left with no categories.
            dao.clearCategories(kind)
            if (categories.isNotEmpty()) {
                dao.upsertCategories(
                    categories.map { CategoryEntity("$kind:${it.id}", kind, it.id, it.name) },
                )
            }

            val items = loadStreams(base, user, pass, kind, categories.map { it.id })
            // An empty stream result leaves the old items in place, even though the categories
            // were already replaced above.
            if (items.isEmpty()) return@withContext
            val rows = items.map { it.toEntity() }
            // Clearing and rewriting in one transaction means readers never see the kind empty,
            // and a failed chunk rolls the clear back.
            db.withTransaction {
                dao.clearItems(kind)
                // Rows are written in chunks of 200.
                rows.chunked(200).forEach { dao.upsertItems(it) }
            }
            // Remember each item's direct playback source, when it has one.
            items.forEach { if (!it.directSource.isNullOrBlank()) direct.put(it.kind, it.id, it.directSource) }
            // All detail rows of one sync share a single timestamp.
            val enumeratedAt = System.currentTimeMillis()
            val details = items.mapNotNull { item ->
                val facts = item.facts ?: return@mapNotNull null
                facts.toDetail("${item.kind}:${item.id}", enumeratedAt)
            }
            // Detail rows are written outside the item transaction, after items and direct
            // sources.
            details.chunked(200).forEach {
                when (kind) {
                    // Series detail rows are replaced; other kinds only fill in missing rows.
                    "series" -> dao.upsertDetails(it)
                    else -> dao.insertDetailsIfMissing(it)
                }
            }
        }
    }

    /** get_series_info for one series; also remembers each episode's direct source. */
    suspend fun seriesDetail(seriesId: String): SeriesDetail? =
        withContext(Dispatchers.IO) {
            val (base, user, pass) = session.credentials() ?: return@withContext null
            try {
                ProviderMapper.seriesInfo(get(ProviderUrls.api(base, user, pass, "get_series_info", mapOf("series_id" to seriesId))), seriesId)
                    .also { detail ->
                        detail.seasons.flatMap { it.second }
                            .forEach { ep -> direct.put("episode", ep.id, ep.directSource) }
                    }
            } catch (e: Exception) {
                // Any failure, including a parse error, yields null.
                null
            }
        }

    /** The URL of the first of [playbackTargets], or null when there is none. */
    fun playbackUrl(request: PlayRequest): String? = playbackTargets(request).firstOrNull()?.url

    /**
     * Direct playback targets for [request], one per provider base in the
     * session's order, without duplicate URLs. The request's own direct source
     * is used if present, otherwise the remembered one.
     */
    fun playbackTargets(request: PlayRequest): List<PlaybackTarget> {
        val creds = session.credentials() ?: return emptyList()
        // The request's own direct source wins over the remembered one; both may be null.
        val ext = request.directSource ?: direct.get(request.kind, request.id)
        return session.providerBases()
            .map { base ->
                PlaybackTarget(base, ProviderUrls.playback(base, request.kind, creds.second, creds.third, request.id, request.extension, ext))
            }
            .distinctBy { it.url }
    }

    /** Remember [base] as a streaming host that worked. */
    fun rememberWorkingBase(base: String) {
        session.rememberBase(base)
    }

    /**
     * One movie's facts from `get_vod_info`. Every answer, including one
     * without facts, is also cached as the movie's detail row; a refusal
     * stores nothing.
     */
    suspend fun vodFacts(id: String): VodFacts? =
        withContext(Dispatchers.IO) {
            // No session and a refusal both return null without touching the database.
            val answered = fetchMovieDetails(id) as? DetailFetch.Answered ?: return@withContext null
            val facts = answered.facts
            // An answer without facts is stored as EMPTY_FACTS under the same "movie:id" key used
            // by the sync.
            db.catalog().upsertDetails(listOf((facts ?: EMPTY_FACTS).toDetail("movie:$id", System.currentTimeMillis())))
            facts
        }

    /**
     * Fetches `get_vod_info` for one movie. A 401, 403, 429 or 5xx status is a
     * [DetailFetch.Refused] carrying the `Retry-After` delay in milliseconds,
     * if given; any other status is a [DetailFetch.Answered] with the parsed
     * facts (only for a successful response) and the round-trip time. A
     * network failure is a refusal without delay.
     */
    suspend fun fetchMovieDetails(id: String): DetailFetch = withContext(Dispatchers.IO) {
        val (base, user, pass) = session.credentials() ?: return@withContext DetailFetch.NoSession
        val request = Request.Builder()
            .url(ProviderUrls.api(base, user, pass, "get_vod_info", mapOf("vod_id" to id)))
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        val startedAt = System.currentTimeMillis()
        try {
            http.newCall(request).execute().use { response ->
                val elapsedMs = System.currentTimeMillis() - startedAt
                // Only these statuses count as refusals; any other non-success status, such as
                // 404, is an answer with null facts.
                if (response.code == 429 || response.code == 403 || response.code == 401 || response.code >= 500) {
                    // Only the delay-in-seconds form is read: "30" gives 30000 ms; a date value
                    // fails to parse and gives null.
                    val retryAfterMs = response.header("Retry-After")?.trim()?.toLongOrNull()?.let { it * 1000 }
                    DetailFetch.Refused(retryAfterMs)
                } else {
                    val body = response.body?.string().orEmpty()
                    val facts = if (response.isSuccessful) ProviderMapper.vodInfo(body) else null
                    DetailFetch.Answered(facts, elapsedMs)
                }
            }
        } catch (e: IOException) {
            DetailFetch.Refused(null)
        }
    }

    /** Drop the local catalog and the direct-URL mappings. */
    suspend fun clearLibrary() {
        db.catalog().clearAllCategories()
        db.catalog().clearAllItems()
        direct.clear()
    }

    /**
     * Fetches all streams of [kind]: one unfiltered call first; if it fails or
     * returns nothing, falls back to one call per known category, giving items
     * with a blank category id that category's id.
     */
    private fun loadStreams(
        base: String,
        user: String,
        pass: String,
        kind: String,
        categoryIds: List<String>,
    ): List<MediaItem> {
        val action = streamAction(kind)
        val all =
            try {
                ProviderMapper.streams(get(ProviderUrls.api(base, user, pass, action)), kind)
            } catch (e: Exception) {
                emptyList()
            }
        // The per-category fallback runs only when the unfiltered call failed or returned nothing.
        if (all.isNotEmpty()) return all
        return buildList {
            categoryIds.forEach { cid ->
                val part =
                    try {
                        ProviderMapper.streams(get(ProviderUrls.api(base, user, pass, action, mapOf("category_id" to cid))), kind)
                    } catch (e: IOException) {
                        // A failed category fetch gives nothing, so the kind keeps its stored items.
                        return emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    }
                // Items that already carry a category id keep it; only blank ones take the id of
                // the category they were fetched under.
                part.forEach { item -> add(if (item.categoryId.isBlank()) item.copy(categoryId = cid) else item) }
            }
        }
    }

    /**
     * Any kind other than live or movie uses the series actions.
     */
    private fun categoryAction(kind: String) =
        when (kind) {
            "live" -> "get_live_categories"
            "movie" -> "get_vod_categories"
            else -> "get_series_categories"
        }

    private fun streamAction(kind: String) =
        when (kind) {
            "live" -> "get_live_streams"
            "movie" -> "get_vod_streams"
            else -> "get_series"
        }

    /** Synchronous GET of an API URL — callers already run on the IO dispatcher. */
    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", USER_AGENT).build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is consumed before the status check; on failure it is discarded and the
            // call throws.
            if (!response.isSuccessful) throw IOException("status")
            return body
        }
    }
}
