/*
 * Holds the phone or TV mode in a state flow over private shared preferences; ensure loads it
 * once, and save stores it then publishes it.
 */
package shop.mashhad.tv.ui

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds active mode (phone/tv) in memory and keeps preference synchronous.
 */
object DeviceModes {
    private const val PREFS = "mashhad_ui"
    private const val DEVICE_MODE = "device_mode"
    const val PHONE = "phone"
    const val TV = "tv"

    val mode = MutableStateFlow<String?>(null)
    private var loaded = false

    fun ensure(context: Context) {
        if (loaded) return
        // Marked before reading, so a stored null still stops later reads.
        loaded = true
        mode.value = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(DEVICE_MODE, null)
    }

    fun save(context: Context, value: String?) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(DEVICE_MODE, value)
            .commit()
        mode.value = value
        loaded = true
    }
}
