/*
 * Converts raw provider JSON text into app models: login results, category lists, stream or series
 * items, a series' seasons and episodes, and movie facts. The object parsers behave differently on
 * bad JSON: auth and seriesInfo throw ConfigException, while vodInfo returns null. The list
 * parsers go through asArray, so any text that is not a JSON array gives an empty list. Entries
 * that are not objects or lack an id are skipped, and blank text falls back to "—" or null.
 * streams and vodInfo share factsOf, which uses clean to drop placeholder values.
 */
package shop.mashhad.tv.core

import org.json.JSONArray
import org.json.JSONObject

// تحويل الأجوبة الخام إلى نماذج التطبيق.
object ProviderMapper {

    fun auth(raw: String): AuthResult {
        val root = try { JSONObject(raw) } catch (e: Exception) { throw ConfigException("invalid_json") }
        // A response without a user_info object is treated as a failed login with no expiry.
        val ui = root.optJSONObject("user_info") ?: return AuthResult(false, "invalid", null)
        // optInt also accepts numeric strings, so a missing or non-numeric auth value becomes 0
        // and the login fails as invalid.
        val auth = ui.optInt("auth", if (ui.optString("auth") == "1") 1 else 0)
        val status = ui.optString("status", "")
        // A non-numeric or missing exp_date gives a null expiry.
        val exp = ui.optString("exp_date").toLongOrNull()
        // auth is checked before status, so an account with auth 0 and status "banned" reports
        // "invalid", not "banned".
        if (auth != 1) return AuthResult(false, "invalid", exp)
        // Status is matched without regard to case, and any status not listed here, including an
        // empty one, counts as ok.
        return when (status.lowercase()) {
            "disabled" -> AuthResult(false, "disabled", exp)
            "expired" -> AuthResult(false, "expired", exp)
            "banned" -> AuthResult(false, "banned", exp)
            else -> AuthResult(true, "ok", exp)
        }
    }

    fun categories(raw: String, kind: String): List<MediaCategory> {
        val arr = asArray(raw) ?: return emptyList()
        val out = ArrayList<MediaCategory>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id").ifBlank { o.opt("category_id")?.toString() ?: "" }
            // A blank name becomes "—" before the adult filter checks it.
            val name = o.optString("category_name").ifBlank { "—" }
            // تُحجب الأقسام المخصصة للبالغين.
            if (id.isNotBlank() && !AdultCategoryFilter.isAdult(name)) out.add(MediaCategory(id, name, kind))
        }
        return out
    }

    fun streams(raw: String, kind: String): List<MediaItem> {
        val arr = asArray(raw) ?: return emptyList()
        val out = ArrayList<MediaItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Series lists are keyed by series_id and all other kinds by stream_id; entries with
            // no id are dropped.
            val id = if (kind == "series") text(o, "series_id") else text(o, "stream_id")
            if (id.isBlank()) continue
            val title = o.optString("name").ifBlank { o.optString("title") }.ifBlank { "—" }
            val poster = o.optString("stream_icon").ifBlank { o.optString("cover") }.ifBlank { null }
            val ext = o.optString("container_extension").ifBlank { null }
            val direct = o.optString("direct_source").ifBlank { null }
            // When category_id is absent, the first element of category_ids is used, and otherwise
            // the category is "".
            val cat = text(o, "category_id").ifBlank {
                o.optJSONArray("category_ids")?.let { a -> if (a.length() > 0) a.opt(0)?.toString() ?: "" else "" } ?: ""
            }
            out.add(
                MediaItem(
                    kind = kind,
                    id = id,
                    categoryId = cat,
                    title = title,
                    poster = poster,
                    extension = ext,
                    plot = o.optString("plot").ifBlank { null },
                    added = o.optString("added").toLongOrNull() ?: 0L,
                    directSource = direct,
                    number = o.optInt("num", 0),
                    facts = factsOf(o)
                )
            )
        }
        return out
    }

    fun seriesInfo(raw: String, seriesId: String): SeriesDetail {
        val root = try { JSONObject(raw) } catch (e: Exception) { throw ConfigException("invalid_json") }
        val info = root.optJSONObject("info")
        // If the info object is missing, the title is "—" and poster and plot are null.
        val title = info?.optString("name").orEmpty().ifBlank { "—" }
        val poster = info?.optString("cover").orEmpty().ifBlank { info?.optString("cover_big").orEmpty() }.ifBlank { null }
        val plot = info?.optString("plot").orEmpty().ifBlank { null }
        val episodes = root.optJSONObject("episodes")
        val seasons = ArrayList<Pair<Int, List<EpisodeItem>>>()
        if (episodes != null) {
            // Keys are sorted as numbers, so "10","2","1" give 1,2,10 instead of text order;
            // non-numeric keys sort last and are then skipped.
            val keys = episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            for (k in keys) {
                val arr = episodes.optJSONArray(k) ?: continue
                val season = k.toIntOrNull() ?: continue
                val eps = ArrayList<EpisodeItem>()
                for (j in 0 until arr.length()) {
                    val o = arr.optJSONObject(j) ?: continue
                    val id = text(o, "id")
                    if (id.isBlank()) continue
                    // An episode's season and number fall back to the map key and to its 1-based
                    // position; the default title uses the same position.
                    eps.add(
                        EpisodeItem(
                            id = id,
                            season = o.optInt("season", season),
                            number = o.optInt("episode_num", j + 1),
                            title = o.optString("title").ifBlank { "الحلقة ${j + 1}" },
                            extension = o.optString("container_extension").ifBlank { null },
                            directSource = o.optString("direct_source").ifBlank { null }
                        )
                    )
                }
                // Seasons with no episode that has an id are left out.
                if (eps.isNotEmpty()) seasons.add(season to eps)
            }
        }
        return SeriesDetail(seriesId, title, poster, plot, seasons)
    }

    // خصائص الفيلم من الحقل info إن وُجد، وإلا من الجذر.
    // عند فشل التحليل تُعاد null.
    fun vodInfo(raw: String): VodFacts? {
        val root = try { JSONObject(raw) } catch (e: Exception) { return null }
        val info = root.optJSONObject("info") ?: root
        return factsOf(info)
    }

    // أول قيمة نظيفة: تُرفض القيم الفارغة و"N/A" و"0" و"null".
    private fun clean(info: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            val v = info.optString(k).trim()
            if (v.isNotBlank() && !v.equals("N/A", ignoreCase = true) && v != "0" && v != "null") return v
        }
        return null
    }

    fun factsOf(info: JSONObject): VodFacts? {
        val f = VodFacts(
            plot = clean(info, "plot", "description"),
            genre = clean(info, "genre"),
            released = clean(info, "releasedate", "releaseDate", "release_date", "year"),
            duration = clean(info, "duration", "duration_secs"),
            rating = clean(info, "rating"),
            director = clean(info, "director"),
            cast = clean(info, "cast", "actors"),
            cover = clean(info, "cover_big", "movie_image", "cover")
        )
        // duration and cover are not part of this check, so facts that hold only those two give
        // null.
        return if (listOf(f.plot, f.genre, f.released, f.rating, f.director, f.cast).any { it != null }) f else null
    }

    private fun asArray(raw: String): JSONArray? {
        val t = raw.trim()
        if (!t.startsWith("[")) return null // أمان: ليس مصفوفة → فراغ، لا تحطم
        // Text that starts with "[" but is malformed also gives null instead of throwing.
        return try { JSONArray(t) } catch (e: Exception) { null }
    }

    /**
     * JSON null counts as absent and gives "", and a numeric value becomes its text, e.g. 42 gives
     * "42".
     */
    private fun text(o: JSONObject, key: String): String =
        if (o.has(key) && !o.isNull(key)) (o.opt(key)?.toString() ?: "") else ""
}
