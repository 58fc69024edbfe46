/*
 * Holds shared UI helpers: a centred status panel, mappings from session and server codes to
 * localized strings, and conversions from list, progress and favorite rows into PlayRequest. No
 * mapping throws on an unknown code, because each one ends in a fallback string. The three
 * toRequest variants differ only in the resume point, the eighth field and the sixth field, which
 * only the progress variant fills from graph.direct.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity

/**
 * The second spacer is kept even when loading is false.
 */
@Composable
internal fun Centered(message: String, loading: Boolean) {
    // Fills the available area and centres a single column holding the app name, an optional
    // spinner and then the message.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The app name always heads the panel, whatever the message is.
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            // When loading is false the indicator is absent, so the message sits 28 dp below the
            // title, made up of both spacers.
            if (loading) CircularProgressIndicator(color = Gold)
            Spacer(Modifier.height(12.dp))
            // Shown as given, in the muted colour; no code mapping happens here.
            Text(message, color = Muted)
        }
    }
}

/**
 * Unlisted codes show the generic error; "update" reuses the update title.
 */
@Composable
internal fun messageFor(code: String) = stringResource(
    when (code) {
        "offline" -> R.string.err_offline
        "banned" -> R.string.err_banned
        "expired" -> R.string.err_expired
        "cleartext" -> R.string.err_cleartext
        "empty_provider" -> R.string.err_not_ready
        "server" -> R.string.err_server
        "update" -> R.string.update_title
        "unsupported_schema" -> R.string.err_schema
        "disabled" -> R.string.err_disabled
        "invalid" -> R.string.err_login
        else -> R.string.err_generic
    },
)

/**
 * Unknown reasons fall back to the generic error text.
 */
@Composable
internal fun blockedTitle(reason: String) = stringResource(
    when (reason) {
        "update" -> R.string.update_title
        "maintenance" -> R.string.maintenance_title
        "disabled" -> R.string.disabled_title
        else -> R.string.err_generic
    },
)

/**
 * Any kind besides "live" and "movie" gets the series heading.
 */
@Composable
internal fun titleFor(kind: String) = stringResource(
    when (kind) { "live" -> R.string.home_live; "movie" -> R.string.home_movies; else -> R.string.home_series },
)

/**
 * The caller picks the resume point; the sixth and last fields stay null.
 */
fun ItemEntity.toRequest(resumeMs: Long) =
    PlayRequest(kind, refId, title, poster, extension, null, resumeMs, null)

/**
 * Resumes at the saved positionMs with the saved subtitle; the sixth field comes from graph.direct
 * by kind and refId.
 */
internal fun ProgressEntity.toRequest(graph: AppGraph) =
    PlayRequest(kind, refId, title, poster, extension, graph.direct.get(kind, refId), positionMs, subtitle)

/**
 * Favorites always start at 0 ms with no subtitle.
 */
internal fun FavoriteEntity.toRequest() =
    PlayRequest(kind, refId, title, poster, extension, null, 0L, null)
