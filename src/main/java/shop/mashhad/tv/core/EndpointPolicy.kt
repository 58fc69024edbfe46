package shop.mashhad.tv.core

/**
 * Pure policy for Xtream endpoint handling.
 */
object EndpointPolicy {
    fun normalize(raw: String): String = raw.trim().trimEnd('/')

    fun isHttps(url: String): Boolean = url.startsWith("https://", ignoreCase = true)
    fun isHttp(url: String): Boolean = url.startsWith("http://", ignoreCase = true)

    /** Returns true when the URL is safe enough to probe. Plain HTTP is rejected unless explicitly allowed. */
    fun usable(url: String, allowHttp: Boolean): Boolean {
        if (url.isBlank()) return false
        // An '@', a space or a backslash rejects the URL even when it is HTTPS.
        if (url.contains("@") || url.contains(" ") || url.contains("\\")) return false
        if (isHttps(url)) return true
        return allowHttp && isHttp(url)
    }

    /** Build probe candidates for a user-entered host or full base URL. */
    fun candidates(raw: String, allowHttp: Boolean): List<String> {
        // Drops a pasted "/player_api.php" and everything after it, in any case, so
        // "h/player_api.php?x=1" becomes base "h".
        val clean = normalize(raw.trim().replace(Regex("(?i)/player_api\\.php.*$"), ""))
        if (clean.isBlank()) return emptyList()

        val base = if (isHttps(clean) || isHttp(clean)) {
            listOf(clean)
        } else {
            // For a bare host, HTTPS is listed before HTTP; the HTTP entry survives only when
            // allowHttp is set.
            listOf("https://$clean", "http://$clean")
        }
        return base.filter { usable(it, allowHttp) }
    }

    /** Stable ordered endpoint list: primary first, backup second, duplicates/unsafe entries removed. */
    fun order(primary: String, backup: String, allowHttp: Boolean): List<String> =
        listOf(normalize(primary), normalize(backup))
            .filter { usable(it, allowHttp) }
            .distinct()
}
