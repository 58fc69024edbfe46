package shop.mashhad.tv.data

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory map of direct source URLs, keyed by "kind:id".
 * A null or blank URL removes the entry.
 */
class DirectSources {
    private val map = ConcurrentHashMap<String, String>()

    fun put(kind: String, id: String, url: String?) {
        // Blank URLs are never stored, so get returns null or a non-blank URL.
        if (url.isNullOrBlank()) map.remove(key(kind, id)) else map[key(kind, id)] = url
    }

    fun get(kind: String, id: String): String? = map[key(kind, id)]

    fun clear() = map.clear()

    /**
     * Example: kind "vod", id "7" gives "vod:7".
     */
    private fun key(kind: String, id: String) = "$kind:$id"
}
