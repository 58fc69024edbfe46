package shop.mashhad.tv.ai

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the model + vocab, verifies them, and switches only once both are good, so a
 * partial download never shadows a working install.
 */
class ModelStore(
    private val context: Context,
    private val http: OkHttpClient,
    private val manifestUrl: String,
) {
    private val prefs = context.getSharedPreferences("mashhad_ai", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "ai")

    /**
     * 0 means nothing is installed; isInstalled rejects versions of 0 or less.
     */
    val installedVersion: Int get() = prefs.getInt(KEY_INSTALLED, 0)

    fun modelFile(version: Int) = File(root, "v$version/model.onnx")
    fun vocabFile(version: Int) = File(root, "v$version/vocab.txt.gz")

    fun isInstalled(version: Int): Boolean =
        version > 0 && modelFile(version).isFile && vocabFile(version).isFile

    /** Fetch the manifest, caching it so a restart can find the installed files offline. */
    fun manifest(): ModelManifest? {
        val raw = try {
            http.newCall(
                Request.Builder().url(manifestUrl).header("Accept", "application/json").build()
            ).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: IOException) {
            null
        }
        // Only a body that parses replaces the cache, so a bad response never overwrites a good
        // manifest.
        if (raw != null && ModelManifest.parse(raw) != null) {
            prefs.edit().putString(KEY_MANIFEST, raw).apply()
        }
        // When the fetch fails or its body does not parse, the cached manifest lets a restart find
        // installed files offline.
        return raw?.let(ModelManifest::parse) ?: prefs.getString(KEY_MANIFEST, null)?.let(ModelManifest::parse)
    }

    fun onMeteredNetwork(): Boolean {
        // Without a ConnectivityManager the network is treated as unmetered.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return cm.isActiveNetworkMetered
    }

    /** Room for both files plus a little working space. */
    fun hasRoomFor(manifest: ModelManifest): Boolean =
        context.filesDir.usableSpace > manifest.totalBytes + 80L * 1024 * 1024

    /**
     * Download and install. Calls [onProgress] with 0f..1f. Throws IOException on a failed
     * download or a fingerprint mismatch; the previous version keeps working.
     */
    fun install(manifest: ModelManifest, onProgress: (Float) -> Unit) {
        // The staging folder is also the final folder for this version.
        val staging = File(root, "v${manifest.version}")
        staging.mkdirs()
        var done = 0L
        for ((spec, target) in listOf(
            manifest.vocab to vocabFile(manifest.version),
            manifest.model to modelFile(manifest.version),
        )) {
            // A file already present with matching size and hash is kept, so a retried install
            // resumes and its bytes still count toward progress.
            if (target.isFile && target.length() == spec.size && sha256(target) == spec.sha256) {
                done += spec.size
                continue
            }
            // Bytes land in a .part file and take the final name only after verification, so
            // isInstalled never sees a half-written file.
            val part = File(staging, "${target.name}.part")
            download(spec, part) { written ->
                onProgress(((done + written).toFloat() / manifest.totalBytes).coerceIn(0f, 1f))
            }
            if (part.length() != spec.size || sha256(part) != spec.sha256) {
                part.delete()
                throw IOException("fingerprint")
            }
            if (!part.renameTo(target)) throw IOException("rename")
            done += spec.size
        }

        // Switch last, and only once both files are proven good.
        prefs.edit().putInt(KEY_INSTALLED, manifest.version).apply()

        // Drop older versions.
        root.listFiles()?.filter { it.isDirectory && it.name != "v${manifest.version}" }
            ?.forEach { it.deleteRecursively() }
    }

    private fun download(spec: ModelFile, target: File, onBytes: (Long) -> Unit) {
        val req = Request.Builder().url(spec.url).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("status ${resp.code}")
            val body = resp.body ?: throw IOException("empty")
            target.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    var lastReport = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Stop as soon as the stream passes the declared size instead of writing
                        // on.
                        if (written > spec.size) throw IOException("too big")
                        // Report about every 512 KiB; a 10 MiB file gives roughly 20 callbacks.
                        if (written - lastReport > 512 * 1024) {
                            lastReport = written
                            onBytes(written)
                        }
                    }
                }
            }
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex, two digits per byte, 64 characters in all; it is compared to the manifest
        // hash exactly as written.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val KEY_MANIFEST = "manifest"
        const val KEY_INSTALLED = "installed_version"
    }
}
