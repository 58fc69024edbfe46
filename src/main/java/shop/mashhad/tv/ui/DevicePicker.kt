/*
 * Shows a two-option device choice and reports "tv" or "phone" through onPick. One selection
 * index, changed only by arrow keys, decides where the dot marker shows and what the select key
 * reports. The column takes focus when the screen first appears, with a few short retries, so its
 * preview key handler receives remote keys. Each card also reports its own option directly when
 * clicked.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import shop.mashhad.tv.R

// Device picker screen: the user chooses between the tv and phone options with the remote.
@Composable
internal fun DevicePicker(
    onPick: (String) -> Unit
) {
    // 0 is tv, 1 is phone. Arrow keys set it rather than toggle, so repeated presses stay put.
    var sel by remember { mutableStateOf(0) }

    // One requester is attached to the column and remembered, so every retry below targets the
    // same node.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so the retry runs once when the screen enters composition, not again when the
    // selection changes.
    LaunchedEffect(Unit) {
        // Request focus up to six times, 80 ms apart, until it is granted.
        var focused = false
        repeat(6) {
            // Once focus is granted, the remaining iterations return at once with no further
            // request or delay.
            if (focused) return@repeat
            // A thrown request counts as a failure and is retried; the loop waits at most 6 × 80 =
            // 480 ms.
            focused = runCatching { requester.requestFocus() }.getOrDefault(false)
            if (!focused) delay(80)
        }
    }
    // The column itself takes focus so its preview handler sees remote keys before any child does;
    // without focus, arrows and select do nothing.
    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(requester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Handled keys return true, which ends the event here; any other key returns false
                // and passes on.
                when (e.key) {
                    // Up and left both choose tv, and down and right both choose phone, so either
                    // remote axis works.
                    Key.DirectionUp, Key.DirectionLeft -> {
                        sel = 0
                        true
                    }
                    Key.DirectionDown, Key.DirectionRight -> {
                        sel = 1
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Only the key path reads sel; clicking a card picks that card's option
                        // whatever sel is.
                        onPick(if (sel == 0) "tv" else "phone")
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.pick_device),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        MenuCard(stringResource(R.string.pick_tv), true) { onPick("tv") }
        Spacer(Modifier.height(8.dp))
        // An empty string still takes a line of height, so moving the marker does not shift the
        // layout.
        Text(if (sel == 0) "●" else "", color = Gold)
        // sel starts at 0, so the tv card is marked before any key is pressed.
        Spacer(Modifier.height(16.dp))
        MenuCard(stringResource(R.string.pick_phone), true) { onPick("phone") }
        Spacer(Modifier.height(8.dp))
        // Marks the phone card; only one marker shows at a time, because sel is only ever 0 or 1.
        Text(if (sel == 1) "●" else "", color = Gold)
    }
}
