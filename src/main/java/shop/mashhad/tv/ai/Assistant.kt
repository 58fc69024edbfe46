/*
 * Keeps two background loops, both launched by start(). One downloads, installs and loads an
 * on-device text embedding model, then turns catalog titles into packed vectors. The other fetches
 * movie details one at a time under a daily crawl policy whose counters are saved in shared
 * preferences. Vectors are written both to the database and to the in-memory map, and
 * suggestions() ranks them against signals built from watch progress and favorites. The enabled
 * flag, the paused flag and the library's refresh state hold both loops back, and version bumps
 * tell observers that the vectors changed.
 */
package shop.mashhad.tv.ai

import android.content.Context
import android.os.Build
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import shop.mashhad.tv.core.ai.CrawlPolicy
import shop.mashhad.tv.core.ai.PackedVector
import shop.mashhad.tv.core.ai.Signal
import shop.mashhad.tv.core.ai.Taste
import shop.mashhad.tv.core.ai.TextEmbedder
import shop.mashhad.tv.core.ai.UnigramTokenizer
import shop.mashhad.tv.data.DetailEntity
import shop.mashhad.tv.data.DetailFetch
import shop.mashhad.tv.data.EmbedSource
import shop.mashhad.tv.data.LibraryRepository
import shop.mashhad.tv.data.MashhadDatabase
import shop.mashhad.tv.data.SessionRepository
import shop.mashhad.tv.data.VectorEntity
import shop.mashhad.tv.data.toDetail

/** Runs the on-device text model, embeds the catalog and slowly fetches movie details. */
class Assistant(
    context: Context,
    private val db: MashhadDatabase,
    http: OkHttpClient,
    private val session: SessionRepository,
    private val library: LibraryRepository,
    manifestUrl: String,
) {
    /**
     * Holds the enabled flag and the three crawl counters that savePolicy writes back.
     */
    private val prefs = context.getSharedPreferences("mashhad_ai", Context.MODE_PRIVATE)
    internal val store = ModelStore(context, http, manifestUrl)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dao = db.catalog()

    /**
     * The counters are restored so that the daily request budget carries over a restart; a day of
     * -1 means nothing was saved yet.
     */
    private val policy = CrawlPolicy().also {
        it.restore(
            day = prefs.getLong("crawl_day", -1L),
            usedToday = prefs.getInt("crawl_used", 0),
            failuresToday = prefs.getInt("crawl_failures", 0),
        )
    }

    /**
     * Below Android N the model never runs: state stays Unsupported and only the crawl loop is
     * launched.
     */
    private val modelSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * Cases are checked in order, so Unsupported wins over Off; on API 23 with the flag saved as
     * false the state is Unsupported.
     */
    internal val _state = MutableStateFlow<AssistantState>(
        when {
            !modelSupported -> AssistantState.Unsupported
            !prefs.getBoolean(KEY_ENABLED, true) -> AssistantState.Off
            else -> AssistantState.Starting
        }
    )
    val state: StateFlow<AssistantState> = _state

    /**
     * A flag that was never written counts as enabled.
     */
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))
    val enabled: StateFlow<Boolean> = _enabled

    /**
     * Makes later start calls return at once, so neither loop is launched a second time.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        if (modelSupported) scope.launch { runModel() }
        scope.launch { crawl() }
    }

    /**
     * Turning off sets Off at once and the loops stop at their next check; turning on changes no
     * state here, and runModel resumes within its 3-second wait.
     */
    fun setEnabled(on: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, on).apply()
        _enabled.value = on
        if (!modelSupported) return
        if (!on) {
            _state.value = AssistantState.Off
        }
    }

    /** The user asked to download now, on the data they're on. */
    fun downloadNow() { allowMetered = true }
    /**
     * Once set it stays set for this instance, so every later pass of runModel may download on a
     * metered network.
     */
    @Volatile private var allowMetered = false

    /** Crawling and understanding hold off while this is set. */
    @Volatile var paused: Boolean = false

    // --- the model ----------------------------------------------------------

    @Volatile
    private var embedder: TextEmbedder? = null

    /**
     * The version whose embedder is loaded; load compares against it to skip a reload.
     */
    @Volatile
    private var modelVersion = 0

    /**
     * Inside the lock the current embedder is preferred over the one read first, so a query that
     * races with load uses the swapped-in model rather than the one load closed.
     */
    suspend fun embedQuery(text: String): PackedVector? {
        val model = embedder ?: return null
        return withContext(Dispatchers.Default) {
            // A failed embedding returns null, just as when no model is loaded. The model is read
            // and used under the lock that load holds while it swaps and closes the old one.
            runCatching { PackedVector.pack(synchronized(this@Assistant) { (embedder ?: model).embed(text) }) }.getOrNull()
        }
    }

    /**
     * Each pass rechecks the manifest, falling back to the installed version. With no version
     * known, or with no manifest and nothing installed, it reports Offline and retries after five
     * minutes.
     */
    private suspend fun runModel() {
        while (true) {
            if (!_enabled.value) { _state.value = AssistantState.Off; delay(3_000); continue }
            val manifest = withContext(Dispatchers.IO) { store.manifest() }
            val version = manifest?.version ?: store.installedVersion
            if (version == 0 || (manifest == null && !store.isInstalled(store.installedVersion))) {
                _state.value = AssistantState.Offline
                delay(300_000)
                continue
            }
            // The metered wait shows the size in whole megabytes; for example 157,286,400 bytes
            // gives 150. No room retries after 30 minutes and a failed install after 10.
            if (!store.isInstalled(version)) {
                if (!store.hasRoomFor(manifest!!)) {
                    _state.value = AssistantState.NoSpace
                    delay(30 * 60_000L)
                    continue
                }
                if (store.onMeteredNetwork() && !allowMetered) {
                    _state.value = AssistantState.WaitingForWifi(
                        (manifest.totalBytes / (1024 * 1024)).toInt())
                    delay(20_000)
                    continue
                }
                _state.value = AssistantState.Downloading(0f)
                val ok = withContext(Dispatchers.IO) {
                    runCatching { store.install(manifest) { p ->
                        _state.value = AssistantState.Downloading(p)
                    } }.isSuccess
                }
                if (!ok) { _state.value = AssistantState.Failed; delay(600_000); continue }
            }
            // understand returns when the flag is turned off, when no model is loaded or after a
            // long idle spell, and the loop then rechecks the manifest, so a newer version is
            // picked up.
            if (!load(version)) {
                _state.value = AssistantState.Failed
                delay(600_000)
                continue
            }
            _state.value = AssistantState.Ready(version)
            understand()
        }
    }

    /**
     * Any exception while opening the files or reading vectors yields false, which runModel
     * reports as Failed.
     */
    private suspend fun load(version: Int): Boolean = withContext(Dispatchers.IO) {
        if (modelVersion == version && embedder != null) return@withContext true
        runCatching {
            val vocab = FileInputStream(store.vocabFile(version)).use { UnigramTokenizer.load(it) }
            val e = TextEmbedder.open(store.modelFile(version).path, vocab, 2)
            synchronized(this@Assistant) {
                embedder?.close()
                embedder = e
            }
            modelVersion = version
            // Vectors made by other model versions are useless to this one.
            dao.dropOtherModels(version)
            // Emptied first so vectors from another model never mix in; until putAll finishes the
            // map is briefly empty.
            memory.clear()
            memory.putAll(dao.vectors(version).associate { it.key to PackedVector(it.vec, it.scale) })
            _version.value = _version.value + 1
        }.isSuccess
    }

    /** Embeds the embeddable — for the user first, everyone a moment later. */
    private suspend fun understand() {
        var sinceRefresh = 0
        var idleRounds = 0
        // 2880 idle rounds of 30 seconds each is 24 hours of empty batches; time spent waiting
        // while paused does not count.
        while (_enabled.value && idleRounds < 2880) {
            if (paused || library.refreshing) { delay(3_000); continue }
            val e = embedder ?: return
            val version = modelVersion
            // Takes up to 24 titles that still need vectors for this model version, passing the
            // priority categories along.
            val batch = dao.titlesToUnderstand(version, priorityCategories(), 24)
            if (batch.isEmpty()) {
                // A pending bump is flushed when work runs out, so observers see the last vectors,
                // fewer than 300, as well.
                if (sinceRefresh > 0) { _version.value = _version.value + 1; sinceRefresh = 0 }
                dao.dropVectorsOfRemovedTitles()
                idleRounds++
                delay(30_000)
                continue
            }
            idleRounds = 0
            // Keys are built as kind:categoryId, the same form describe looks up.
            val catalog = dao.allCategories().first()
                .associate { "${it.kind}:${it.categoryId}" to it.name }
            val vectors = ArrayList<VectorEntity>(batch.size)
            for (item in batch) {
                // Pausing stops the batch, but vectors already made are still stored below.
                if (paused) break
                val v = runCatching { PackedVector.pack(e.embed(describe(item, catalog))) }
                    .getOrNull() ?: continue
                vectors += VectorEntity(item.key, item.kind, v.bytes, v.scale,
                    modelVersion, if (item.genre != null || item.plot != null) 1 else 0)
                memory[item.key] = v            // live, as it's made
                // A short wait between titles so embedding does not hold the CPU for a whole
                // batch.
                delay(15)
            }
            dao.upsertVectors(vectors)
            sinceRefresh += vectors.size
            // Observers are bumped per 300 vectors rather than per batch; 13 full batches of 24
            // make 312 and cause one bump.
            if (sinceRefresh >= 300) {
                _version.value = _version.value + 1
                sinceRefresh = 0
            }
        }
    }

    /**
     * For example title Heat, category Action and genre Crime with nothing else give "Heat.
     * Action. Crime".
     */
    private fun describe(item: EmbedSource, catalog: Map<String, String>): String =
        buildString {
            append(item.title)
            catalog["${item.kind}:${item.categoryId}"]?.let { append(". ").append(it) }
            item.genre?.let { append(". ").append(it) }
            item.director?.let { append(". ").append(it) }
            // Cast and plot are cut short to keep the text brief.
            item.cast?.let { append(". ").append(it.take(120)) }
            item.plot?.let { append(". ").append(it.take(400)) }
        }

    // --- the crawl: slow, serial, and it knows when to stop -----------------

    private suspend fun crawl() {
        while (true) {
            // Waits five seconds while disabled, paused, refreshing or signed out.
            if (!_enabled.value || paused || library.refreshing || session.credentials() == null) {
                delay(5_000); continue
            }
            val now = System.currentTimeMillis()
            // When the policy refuses, the counters are saved and the loop sleeps 15 minutes.
            if (!policy.mayRequest(now)) { savePolicy(); delay(15 * 60_000L); continue }

            // The cutoff is 14 days before now.
            val batch = dao.moviesNeedingDetails(priorityCategories(), now - 14 * CrawlPolicy.DAY_MS, 10)
            if (batch.isEmpty()) { delay(30 * 60_000L); continue }

            var fetchedAny = false
            for (movie in batch) {
                // The first movie needs no recheck because mayRequest passed just above; each
                // later one checks again.
                if (fetchedAny && !policy.mayRequest(System.currentTimeMillis())) break
                fetchedAny = true
                if (paused || library.refreshing || !_enabled.value) break

                // The policy decides the pause before the next request; a lost session leaves the
                // batch without saving.
                val wait = when (val r = library.fetchMovieDetails(movie.refId)) {
                    is DetailFetch.Answered -> {
                        // "No facts" is an answer too — remember it.
                        val d = r.facts?.toDetail(movie.key, System.currentTimeMillis())
                            ?: DetailEntity(movie.key, null, null, null, null, null, null, System.currentTimeMillis())
                        // Stamped with the current time even when every field is null.
                        dao.upsertDetails(listOf(d))
                        policy.afterSuccess(System.currentTimeMillis(), r.tookMs)
                    }
                    is DetailFetch.Refused ->
                        policy.afterFailure(System.currentTimeMillis(), r.retryAfterMs)
                    DetailFetch.NoSession -> break
                }
                // Saved after every request so the counters survive the process being killed.
                savePolicy()
                delay(wait)
            }
        }
    }

    private fun savePolicy() {
        prefs.edit()
            .putLong("crawl_day", policy.day)
            .putInt("crawl_used", policy.usedToday)
            .putInt("crawl_failures", policy.failuresToday)
            .apply()
    }

    /** What is worth crawling first — things you started, things you kept. */
    private suspend fun priorityCategories(): List<String> {
        // Progress and favorite keys, plus a series key for each episode whose subtitle resolves
        // to a series; duplicates are dropped and at most 500 keys are used.
        val keys = (dao.allProgress().map { it.key } + dao.allFavorites().map { it.key })
        val series = dao.allProgress().filter { it.kind == "episode" }
            .mapNotNull { ep -> dao.seriesKeyByTitle(ep.subtitle ?: return@mapNotNull null) }
        return dao.categoriesOf((keys + series).distinct().take(500))
    }

    // --- signals for the recommender ---------------------------------------

    private suspend fun signals(): List<Signal> {
        val now = System.currentTimeMillis()
        // Future timestamps count as age zero; an update 36 hours ago gives 1.5 days.
        fun ageDays(at: Long) = ((now - at).coerceAtLeast(0)) / CrawlPolicy.DAY_MS.toDouble()
        val favorites = dao.allFavorites()
        val favSet = favorites.map { it.key }.toHashSet()
        val out = HashMap<String, Signal>()
        val progress = dao.allProgress()
        for (m in progress.filter { it.kind == "movie" }) {
            // Watched is position over duration, so 30 of 120 minutes gives 0.25; a zero duration
            // gives 0.
            out[m.key] = Signal(
                key = m.key, title = m.title,
                watched = if (m.durationMs > 0) (m.positionMs.toFloat() / m.durationMs).coerceIn(0f, 1f) else 0f,
                favorite = m.key in favSet, ageDays = ageDays(m.updatedAt),
            )
        }
        // Episodes are grouped by show title; blank titles and shows with no series key are
        // skipped. The series takes the furthest-watched episode and the newest update.
        for ((show, eps) in progress.filter { it.kind == "episode" && !it.subtitle.isNullOrBlank() }
            .groupBy { it.subtitle!! }) {
            val key = dao.seriesKeyByTitle(show) ?: continue
            out[key] = Signal(
                key = key, title = show,
                watched = eps.maxOf { if (it.durationMs > 0) (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) else 0f },
                favorite = key in favSet, ageDays = ageDays(eps.maxOf { it.updatedAt }), episodes = eps.size,
            )
        }
        // Only movie and series favorites not already present are added, as unwatched.
        for (f in favorites.filter { it.kind == "movie" || it.kind == "series" }) {
            if (f.key !in out) {
                out[f.key] = Signal(key = f.key, title = f.title, watched = 0f,
                    favorite = true, ageDays = ageDays(f.addedAt))
            }
        }
        return out.values.toList()
    }

    /** The vectors the recommender sees: everything this model understood. */
    internal val memory = ConcurrentHashMap<String, PackedVector>()

    /**
     * Returns the map itself, so readers see vectors as they are added.
     */
    val vectors: Map<String, PackedVector> get() = memory

    private val _version = MutableStateFlow(0)

    /** Bumps when the stored vectors have changed. */
    val version: StateFlow<Int> = _version

    /**
     * Empty when there are no vectors or no signals. With the defaults, 3 × 12 × 2 = 72 candidates
     * are requested.
     */
    suspend fun suggestions(groups: Int = 3, perGroup: Int = 12): List<SuggestionGroup> {
        if (memory.isEmpty()) return emptyList()
        val signals = signals()
        if (signals.isEmpty()) return emptyList()

        val picks = withContext(Dispatchers.Default) {
            Taste.suggest(signals, memory, memory, limit = groups * perGroup * 2)
        }
        // Each group is one thing you liked that still has something to watch.
        val top = picks.groupBy { it.because }
            .entries.sortedByDescending { it.value.first().score }
            .take(groups)
        // Keys with no item row are dropped, and groups left empty are removed, so fewer than the
        // requested number of groups may come back.
        val items = dao.itemsByKeys(top.flatMap { it.value.take(perGroup) }.map { it.key })
            .associateBy { it.key }
        return top
            .map { (because, recs) ->
                SuggestionGroup(because, recs.take(perGroup)
                    .mapNotNull { items[it.key] })
            }
            .filter { it.items.isNotEmpty() }
    }

    private companion object {
        /**
         * Read for the initial state and for the enabled flow, and written by setEnabled.
         */
        const val KEY_ENABLED = "enabled"
    }
}
