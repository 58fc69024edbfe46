/*
 * Wraps Material3 AlertDialog so screens get the navy card background and a titleLarge heading.
 * The caller controls visibility and must stop composing TvDialog when onDismiss fires.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A confirmation dialog in the app's colours: title, body and a row of action buttons. */
@Composable
internal fun TvDialog(onDismiss: () -> Unit, title: String, body: @Composable () -> Unit, actions: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Row { actions() } },
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = body,
        containerColor = CardNavy,
    )
}
