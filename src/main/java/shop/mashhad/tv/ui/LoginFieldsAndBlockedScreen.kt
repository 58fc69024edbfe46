/*
 * Holds the login form fields and the screen shown when access is blocked. LoginFields is
 * stateless: it shows the values it is given, reports each edit through its callbacks, chains
 * keyboard focus from server to username to password, and submits through onSubmit. BlockedScreen
 * chooses its message from the Gate.Blocked code and detail. Only for an update code with an https
 * detail does it add a button that opens that address in another app.
 */
package shop.mashhad.tv.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.Gate

/**
 * The caller owns all field values and the error. This composable only draws them, so nothing
 * typed survives unless the callbacks store it.
 */
@Composable
internal fun LoginFields(
    serverUrl: String,
    username: String,
    password: String,
    error: String?,
    onServer: (String) -> Unit,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    compact: Boolean = false,
    onSubmit: () -> Unit,
) {
    // Remembered so focus targets survive recomposition; Next moves server to username to
    // password.
    val userFocus = remember { FocusRequester() }
    // The server field needs no requester of its own, because nothing moves focus back to it.
    val passFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // آدرس سرور؛ برای http هشدار نمایش داده می‌شود
        TvField(serverUrl, stringResource(R.string.login_server), imeAction = ImeAction.Next, keyboardType = KeyboardType.Uri, compact = compact, onAction = { userFocus.requestFocus() }, onValueChange = onServer)
        Text(stringResource(R.string.login_server_hint), color = Muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (serverUrl.trim().startsWith("http://", ignoreCase = true)) {
            Text(stringResource(R.string.warn_http), color = Gold, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(10.dp))
        TvField(username, stringResource(R.string.login_user), imeAction = ImeAction.Next, modifier = Modifier.focusRequester(userFocus), compact = compact, onAction = { passFocus.requestFocus() }, onValueChange = onUsername)
        Spacer(Modifier.height(10.dp))
        // Done on the password field submits through onSubmit.
        TvField(password, stringResource(R.string.login_pass), password = true, imeAction = ImeAction.Done, modifier = Modifier.focusRequester(passFocus), compact = compact, onAction = onSubmit, onValueChange = onPassword)
        // Shown only for a non-null, non-blank error.
        if (!error.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text(messageFor(error), color = Gold, textAlign = TextAlign.Center) }
        Spacer(Modifier.height(16.dp))
        // The button and the password field's Done action both call the same onSubmit, so the two
        // submit paths behave the same.
        TvButton(stringResource(R.string.login_action), highlighted = true, onClick = onSubmit)
    }
}

// --- مسدود/به‌روزرسانی ---

@Composable
internal fun BlockedScreen(blocked: Gate.Blocked) {
    // The context is captured here so the update button can start an activity without reaching for
    // a context later.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(if (isPhoneLayout()) 20.dp else 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is derived from the code alone, whatever the detail holds.
        Text(blockedTitle(blocked.code), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        // Maintenance and disabled show the server's detail text as-is; other codes go through
        // messageFor, and a blank result shows nothing.
        val msg = when (blocked.code) {
            "maintenance", "disabled" -> blocked.detail
            else -> messageFor(blocked.code)
        }
        if (msg.isNotBlank()) Text(msg, color = Muted)
        // Both conditions must hold. An update code whose detail is plain http, or is empty, shows
        // the message but no button.
        if (blocked.code == "update" && blocked.detail.startsWith("https://")) {
            Spacer(Modifier.height(20.dp))
            // لینک به‌روزرسانی فقط برای آدرس‌های https باز می‌شود
            val updateLabel = stringResource(R.string.update_action)
            // Keyed on ctx and blocked so the lambda is rebuilt when either changes; it opens
            // blocked.detail, already limited to https by the check above.
            val openUpdate = remember(ctx, blocked) {
                {
                    // Without an app that opens links, the press does nothing rather than crash.
                    try {
                        // Uri.parse accepts the detail as it is, and the https prefix check above
                        // is the only validation.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(blocked.detail))
                        )
                    } catch (e: ActivityNotFoundException) {
                    }
                }
            }
            // The same remembered lambda is passed on each recomposition while ctx and blocked
            // stay equal.
            TvButton(updateLabel, openUpdate)
        }
    }
}
