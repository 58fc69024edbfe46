/*
 * Connects the UI to the shared session in the app graph. It exposes the session's gate flow,
 * opens the session when created, and runs login and logout in the view model's scope.
 */
package shop.mashhad.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.Gate
import shop.mashhad.tv.data.SavedLogin

class SessionViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * This is the same flow instance as graph.session.gate, not a copy.
     */
    val gate: MutableStateFlow<Gate> = graph.session.gate

    init {
        viewModelScope.launch { graph.session.open() }
    }

    fun login(server: String, username: String, password: String) {
        viewModelScope.launch { graph.session.login(server, username, password) }
    }

    /**
     * Any failure while reading stored secrets gives null, the same as having no saved login.
     */
    fun savedLogin(): SavedLogin? =
        try { graph.secrets.read() } catch (e: Throwable) { null }

    fun logout() {
        viewModelScope.launch {
            // Drop any pending play request before logging out.
            graph.playRequest = null
            graph.session.logout()
        }
    }
}
