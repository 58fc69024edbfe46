/*
 * Shows the login form and signs in through SessionViewModel.login. Fields start from the saved
 * login and are local state that the form edits. Phones get a scrolling form only. TV runs a
 * PairServer whose callback writes a received login into a StateFlow, and an effect copies that
 * login into the fields and signs in. A generation counter restarts the pairing server on a timer,
 * and each start publishes a new address to TvLoginLayout.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import shop.mashhad.tv.core.pair.PairServer
import shop.mashhad.tv.core.pair.PairSession

/**
 * The hint is passed to the fields as their error text, so a non-blank hint is what shows an error
 * message.
 */
@Composable
internal fun LoginScreen(hint: String, model: SessionViewModel) {
    // Pre-fill the fields from the saved login, if there is one; otherwise start empty.
    val saved = remember { model.savedLogin() }
    // Without a key, remember reads the saved login only once, when the screen first enters
    // composition. After that, only typing or pairing changes the fields.
    var server by remember { mutableStateOf(saved?.server.orEmpty()) }
    var user by remember { mutableStateOf(saved?.username.orEmpty()) }
    var pass by remember { mutableStateOf(saved?.password.orEmpty()) }

    // Phones get a plain scrolling form; the pairing server below runs only in the TV layout.
    if (isPhoneLayout()) {
        // imePadding keeps the form above the on-screen keyboard, and the vertical scroll lets the
        // lower fields be reached while it is open.
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoginIntro(centered = true)
            Spacer(Modifier.height(20.dp))
            LoginFields(
                serverUrl = server, username = user, password = pass, error = hint,
                onServer = { server = it }, onUsername = { user = it }, onPassword = { pass = it },
                onSubmit = { model.login(server, user, pass) },
            )
        }
        // Returning here means the phone layout never creates the incoming flow or starts a
        // pairing server.
        return
    }

    // On TV the login can be typed here or arrive from a paired device.
    // `incoming` is where the pairing server hands us a login; reacting to it fills the
    // form and signs in as if typed. The generation counter restarts the pairing server
    // every ten minutes, which gives a fresh pairing address.
    val incoming = remember { MutableStateFlow<PairSession.Login?>(null) }
    // Collected as state so each new login from the pairing callback recomposes and restarts the
    // effect keyed on it.
    val received by incoming.collectAsState()
    // StateFlow drops a value equal to the current one, so the same login sent twice signs in only
    // once.
    LaunchedEffect(received) {
        // The flow starts at null, so the first composition signs nothing in.
        val login = received ?: return@LaunchedEffect
        // The fields are filled first, so a failed sign-in leaves the received values visible for
        // correction.
        server = login.server; user = login.user; pass = login.pass
        model.login(login.server, login.user, login.pass)
    }
    var generation by remember { mutableStateOf(0) }
    // The address stays null until the first start returns, and it is replaced on each restart.
    var address by remember { mutableStateOf<PairServer.Address?>(null) }
    // When generation changes, Compose runs the old server's onDispose before this block starts a
    // new one, so only one pairing server runs at a time.
    DisposableEffect(generation) {
        // This callback may run off the main thread, so it only sets the flow's value.
        val pair = PairServer { incoming.value = it }
        address = pair.start()
        // Leaving the screen also runs onDispose, so the server never outlives the composition.
        onDispose { pair.stop() }
    }
    LaunchedEffect(generation) {
        // The value is 600,000 milliseconds.
        delay(600_000L)
        // Bumping the key restarts this delay too, so the restart repeats for as long as the
        // screen stays shown; leaving the screen cancels it and stops the server.
        generation++
    }

    // The layout receives the current address, so it shows whichever pairing server is running
    // now.
    TvLoginLayout(
        server = server, user = user, pass = pass, error = hint,
        address = address,
        onServer = { server = it }, onUser = { user = it }, onPass = { pass = it },
        onLogin = { model.login(server, user, pass) },
    )
}
