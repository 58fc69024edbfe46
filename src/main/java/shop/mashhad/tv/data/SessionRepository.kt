/*
 * Manages the provider session. open loads the bootstrap config from the network, falling back to
 * a DataStore cache. It then decides whether playback is blocked and re-authenticates any stored
 * credentials, while login authenticates fresh input. Observers see each outcome only through
 * gate. authenticate tries candidate provider bases, with a recently cached base first, and on
 * success keeps the credentials in memory, in the SharedPreferences base cache and in the secret
 * store. logout clears all three and runs onLogout before returning gate to the login state.
 */
package shop.mashhad.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import shop.mashhad.tv.BuildConfig
import shop.mashhad.tv.core.BootstrapConfig
import shop.mashhad.tv.core.BootstrapParser
import shop.mashhad.tv.core.ConfigException
import shop.mashhad.tv.core.EndpointPolicy
import shop.mashhad.tv.core.ProviderMapper
import shop.mashhad.tv.core.ProviderUrls
import shop.mashhad.tv.core.blocksPlayback
import shop.mashhad.tv.core.needsUpdate
import java.io.IOException

/**
 * Owns the bootstrap config, the provider credentials and the cached provider base.
 * After 'open()' or 'login()' returns, 'gate' holds the decided state.
 */
class SessionRepository(
    private val context: Context,
    private val http: OkHttpClient,
    private val secrets: KeystoreSecretStore,
) {
    val gate = MutableStateFlow<Gate>(Gate.Loading)
    var baseUrl: String? = null
        private set
    var config: BootstrapConfig? = null
        private set
    /** Invoked by 'logout' before the gate returns to the login state. */
    var onLogout: (suspend () -> Unit)? = null

    private var username: String? = null
    private var password: String? = null

    /**
     * Yields null unless all three fields are set, which happens only after a successful
     * authenticate; logout resets them.
     */
    fun credentials(): Triple<String, String, String>? {
        val base = baseUrl ?: return null
        val user = username ?: return null
        val pass = password ?: return null
        return Triple(base, user, pass)
    }

    /** Resolves config and the stored session. */
    suspend fun open() {
        val load = withContext(Dispatchers.IO) { loadConfig() }
        config = load.config
        // A null config, meaning neither the network nor the cache produced one, gives no block,
        // so startup continues to the stored session.
        val blocked = blockedGate(load.config, load.failure)
        if (blocked != null) {
            gate.value = blocked
            return
        }
        val stored = secrets.read()
        if (stored == null) { gate.value = Gate.NeedLogin(null); return }
        val code = withContext(Dispatchers.IO) {
            authenticate(stored.server, stored.username, stored.password)
        }
        // A failing stored session lands on NeedLogin with the provider's code, which may be null
        // here; login maps a null code to "offline" instead.
        gate.value = if (code == "ok") Gate.Ready else Gate.NeedLogin(code)
    }

    /** Persists the credentials only after provider authentication succeeds. */
    suspend fun login(server: String, user: String, pass: String) {
        gate.value = Gate.Loading
        // The user name is trimmed here and again inside authenticate; the password is passed
        // untouched.
        val code = withContext(Dispatchers.IO) { authenticate(server, user.trim(), pass) }
        gate.value = if (code == "ok") Gate.Ready else Gate.NeedLogin(code ?: "offline")
    }

    suspend fun logout() {
        secrets.clear()
        baseUrl = null
        username = null
        password = null
        // Dropping the cached base means the next authenticate no longer tries the previous
        // provider first.
        context.getSharedPreferences(BASE_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // The hook runs while the gate still shows the old state; observers see NeedLogin only
        // after it finishes.
        onLogout?.invoke()
        gate.value = Gate.NeedLogin(null)
    }

    private suspend fun loadConfig(): ConfigLoad {
        val cached = readCache()
        return try {
            val raw = get("https://config.example/v1/bootstrap")
            val parsed = BootstrapParser.parse(raw)
            // The payload is cached only after it parses, so the cache never holds a payload that
            // fails to parse.
            writeCache(raw)
            ConfigLoad(parsed, null)
        } catch (error: ConfigException) {
            // A parse error falls back to the cached config but still reports its code.
            ConfigLoad(cached, error.code)
        } catch (error: IOException) {
            // A transport failure is silent when a cached config exists, and "offline" only when
            // there is none.
            ConfigLoad(cached, if (cached == null) "offline" else null)
        }
    }

    private fun blockedGate(config: BootstrapConfig?, failure: String?): Gate.Blocked? = when {
        config == null -> null
        // The update check comes first, so a build that needs updating reports "update" even if
        // the service status also blocks.
        config.needsUpdate(BuildConfig.VERSION_CODE) ->
            Gate.Blocked("update", config.updateUrl)
        config.blocksPlayback() -> Gate.Blocked(config.serviceStatus, config.messageAr)
        else -> null
    }

    // ---- Authentication ----

    /**
     * Tries each candidate provider base and keeps the credentials of the first one
     * that accepts them. Returns "ok" on success, a stable error code on failure.
     */
    internal fun authenticate(server: String, user: String, pass: String): String? {
        val current = config
        // A blocked config refuses every login attempt with "offline" before any network call.
        if (blockedGate(current, null) != null) return "offline"

        val login = user.trim()
        if (login.isEmpty() || pass.isEmpty()) return "invalid"
        val candidates = EndpointPolicy.candidates(server, BuildConfig.ALLOW_CLEARTEXT_PROVIDER)
        // No usable candidate: "cleartext" when the server is http and cleartext is disallowed,
        // otherwise "server".
        if (candidates.isEmpty()) {
            return if (EndpointPolicy.isHttp(server.trim()) &&
                !BuildConfig.ALLOW_CLEARTEXT_PROVIDER
            ) "cleartext" else "server"
        }
        var authenticationRejected = false
        // The cached base goes first only if it is also a candidate; for example, candidates [A,
        // B] with cached B give [B, A].
        val ordered = (listOfNotNull(cachedBase()?.takeIf { candidates.contains(it) }) +
            candidates).distinct()
        for (base in ordered) {
            try {
                val raw = get(ProviderUrls.api(base, login, pass))
                val parsed = ProviderMapper.auth(raw)
                if (parsed.ok) {
                    baseUrl = base
                    username = login
                    password = pass
                    rememberBase(base)
                    // A failed save is ignored: the session works in memory but will not survive a
                    // restart.
                    runCatching { secrets.save(base, login, pass) }
                    return "ok"
                }
                // Any provider code other than "invalid" ends the search at once; "invalid" and
                // unreadable answers fall through and mark a rejection.
                if (parsed.code != "invalid") return parsed.code
            } catch (error: ConfigException) {
                // An unreadable answer counts as a rejection.
            } catch (error: IOException) {
                // Transport failure: try the next candidate.
                continue
            }
            authenticationRejected = true
        }
        // "invalid" if at least one base rejected the credentials, "offline" if every base failed
        // in transport.
        return if (authenticationRejected) "invalid" else "offline"
    }

    fun providerBases(): List<String> = orderedBases()

    fun rememberBase(base: String) {
        // The timestamp and version stored below are what cachedBase later checks.
        val clean = EndpointPolicy.normalize(base)
        if (clean.isBlank()) return
        baseUrl = clean
        context.getSharedPreferences(BASE_PREFS, Context.MODE_PRIVATE).edit()
            .putString("base", clean)
            .putLong("at", System.currentTimeMillis())
            .putInt("version", BuildConfig.VERSION_CODE)
            .apply()
    }

    private fun orderedBases(): List<String> =
        listOfNotNull(baseUrl, cachedBase()).distinct()

    private fun cachedBase(): String? {
        val prefs = context.getSharedPreferences(BASE_PREFS, Context.MODE_PRIVATE)
        // Entries written under any other version than this build's are ignored.
        if (prefs.getInt("version", -1) != BuildConfig.VERSION_CODE) return null
        val at = prefs.getLong("at", 0L)
        // A missing timestamp or an entry older than BASE_TTL_MS is discarded.
        if (at <= 0L || System.currentTimeMillis() - at > BASE_TTL_MS) return null
        // An absent value becomes empty and is returned only if EndpointPolicy accepts it under
        // the cleartext setting.
        return prefs.getString("base", null)
            ?.let(EndpointPolicy::normalize)
            .orEmpty()
            .takeIf { EndpointPolicy.usable(it, BuildConfig.ALLOW_CLEARTEXT_PROVIDER) }
    }

    private fun get(url: String): String {
        var lastFailure: IOException? = null
        // Two attempts; any IOException, including a rejected status, is retried once, and the
        // last one is rethrown.
        repeat(2) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .build()
                http.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A non-success status is still accepted when the body is a JSON document.
                    val documentedJson = body.trimStart().let { it.startsWith("{") || it.startsWith("[") }
                    // For example, a 500 with a body starting "{" is returned to the caller, while
                    // a 500 with an HTML body, or any blank body, fails.
                    if (body.isBlank() || (!response.isSuccessful && !documentedJson)) {
                        throw IOException("status")
                    }
                    return body
                }
            } catch (failure: IOException) { lastFailure = failure }
        }
        throw lastFailure ?: IOException("status")
    }

    private suspend fun readCache(): BootstrapConfig? {
        val prefs = context.bootstrapStore.data.first()
        val raw = prefs[PAYLOAD] ?: return null
        // A cached payload that no longer parses is treated as absent.
        return runCatching { BootstrapParser.parse(raw) }.getOrNull()
    }

    private suspend fun writeCache(raw: String) {
        context.bootstrapStore.edit {
            it[PAYLOAD] = raw
            it[FETCHED] = System.currentTimeMillis()
        }
    }

    private data class ConfigLoad(val config: BootstrapConfig?, val failure: String?)

    companion object {
        const val BASE_PREFS = "mashhad_provider"
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
         */
        const val BASE_TTL_MS = 6L * 60L * 60L * 1000L
        val PAYLOAD = stringPreferencesKey("payload")
        val FETCHED = longPreferencesKey("fetched_at")
    }
}
