/*
 * Keeps pinned category IDs in a StateFlow, stored as one newline-joined string in the
 * "mashhad_ui" preferences; toggle calls ensure first so the saved list is read before being
 * replaced.
 */
package shop.mashhad.tv.ui

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** Pinned category IDs, persisted in shared preferences. */
object PinnedPackages {
    private const val KEY = "pinned_packages"
    private var loaded = false
    val ids = MutableStateFlow<List<String>>(emptyList())

    fun ensure(context: Context) {
        if (loaded) return
        loaded = true
        // A missing key becomes "", whose single blank piece the filter drops, giving an empty
        // list.
        ids.value = (prefs(context).getString(KEY, null) ?: "").split('\n').filter { it.isNotBlank() }
    }

    fun toggle(context: Context, categoryId: String) {
        ensure(context)
        val current = ids.value.toMutableList()
        if (!current.remove(categoryId)) current.add(categoryId)
        prefs(context).edit().putString(KEY, current.joinToString("\n")).apply()
        ids.value = current
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE)
}
