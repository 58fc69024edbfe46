package shop.mashhad.tv.data

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import shop.mashhad.tv.ai.Assistant
import shop.mashhad.tv.ui.refreshedThisRun

/**
 * Hand-wired singletons; this object is the whole graph.
 */
class AppGraph(context: Context) {
    /**
     * Holds the application context rather than the caller's, so the graph does not keep an
     * activity alive.
     */
    private val appContext = context.applicationContext

    val http: OkHttpClient = OkHttpClient.Builder()
        .dns(Ipv4FirstDns)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val db: MashhadDatabase = openDatabase(appContext)
    val secrets = KeystoreSecretStore(appContext)
    val direct: DirectSources = DirectSources()

    /**
     * Properties are built top to bottom, so http, db and secrets must stay above the repositories
     * that take them.
     */
    val session: SessionRepository = SessionRepository(appContext, http, secrets)
    val library: LibraryRepository = LibraryRepository(http, db, session, direct)
    val search: SearchIndex = SearchIndex(db)
    val assistant: Assistant =
        Assistant(
            context = appContext,
            db = db,
            http = http,
            session = session,
            library = library,
            manifestUrl = "https://tv-app.example/ai/manifest.json",
        )

    /** A title to open once the app is running. */
    var playRequest: PlayRequest? = null

    /** Whether the guide should be shown. */
    var showGuide: Boolean = false

    /**
     * This runs after every property above, so library already exists when the logout hook is set.
     */
    init {
        // Logout wipes the library, so the next login's home syncs it again.
        session.onLogout = { library.clearLibrary(); refreshedThisRun = false }
    }
}
