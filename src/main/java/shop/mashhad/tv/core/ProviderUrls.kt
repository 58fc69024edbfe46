package shop.mashhad.tv.core

import java.net.URLEncoder
import kotlin.text.Charsets

// صياغة روابط واجهة المزود وروابط التشغيل.
object ProviderUrls {

    /**
     * Every part is URL-encoded, so an & or = in the credentials cannot split the query. extra
     * entries follow the map's iteration order.
     */
    fun api(base: String, user: String, pass: String, action: String? = null, extra: Map<String, String> = emptyMap()): String {
        val b = EndpointPolicy.normalize(base)
        val q = buildString {
            append("username=").append(enc(user))
            append("&password=").append(enc(pass))
            if (!action.isNullOrBlank()) append("&action=").append(enc(action))
            for ((k, v) in extra) append('&').append(enc(k)).append('=').append(enc(v))
        }
        return "$b/player_api.php?$q"
    }

    // الرابط الجاهز للتشغيل: live/movie/series/{user}/{pass}/{id}.{ext}.
    // إن أعطى المزود direct_source برابط http أو https فهو المصدر.
    fun playback(base: String, kind: String, user: String, pass: String, id: String, extension: String?, directSource: String?): String {
        val d = directSource?.trim().orEmpty()
        // Only an http or https direct_source is used. Any other value falls back to the built
        // path.
        if (d.startsWith("http://") || d.startsWith("https://")) return d
        // Every kind other than live and movie uses the series path.
        val seg = when (kind) {
            "live" -> "live"
            "movie" -> "movie"
            else -> "series"
        }
        // A leading dot is dropped, so ".mkv" becomes "mkv". The defaults are ts for live and mp4
        // otherwise.
        val e = extension?.trim()?.removePrefix(".")?.ifBlank { null } ?: if (kind == "live") "ts" else "mp4"
        return "${EndpointPolicy.normalize(base)}/$seg/${encPath(user)}/${encPath(pass)}/${encPath(id)}.$e"
    }

    // تعمية كلمة السر في الرابط.
    fun redact(url: String, password: String?): String {
        @Suppress("NAME_SHADOWING") var url = url
        // The raw password and its path-encoded form are replaced wherever they appear, including
        // path segments. The password= query value is then masked separately.
        if (!password.isNullOrEmpty()) url = url.replace(password, "•••").replace(encPath(password), "•••")
        return url.replace(Regex("(?i)(password=)[^&\\s]*"), "$1•••")
    }

    private fun enc(v: String): String = URLEncoder.encode(v, Charsets.UTF_8.name())

    // URLEncoder يحوّل المسافة إلى + ؛ داخل مسار الرابط يجب %20.
    private fun encPath(v: String): String = enc(v).replace("+", "%20")
}
