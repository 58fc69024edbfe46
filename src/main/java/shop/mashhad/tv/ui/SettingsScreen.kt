/*
 * Builds the settings page as one scrolling column of actions and notes. Most buttons call
 * straight into the home view model, the session or DeviceModes. The two clear actions run as
 * coroutines in a scope tied to this composition. A protected-data note and the build's version
 * name close the page.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import shop.mashhad.tv.BuildConfig
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph

// Settings screen: lays out its buttons and notes and wires them to the home and session view models.
@Composable
internal fun SettingsScreen(graph: AppGraph, session: SessionViewModel, onBack: () -> Unit, onPackages: () -> Unit) {
    // viewModel returns the instance already held by the current owner; the factory only runs when
    // none exists yet.
    val home: HomeViewModel = viewModel(factory = factory { HomeViewModel(graph) })
    // Clear jobs launched in this scope are cancelled if the screen leaves composition before they
    // finish.
    val scope = rememberCoroutineScope()
    // ListPage is given the page title and onBack, and this lambda supplies its body.
    ListPage(stringResource(R.string.settings), onBack = onBack) {
      // One scrolling column, so the entries stack instead of overlapping in the page's box.
      Column(Modifier.verticalScroll(rememberScrollState())) {
        // Refresh is fired on the HomeViewModel obtained above, and the button does not wait for
        // it.
        TvButton(stringResource(R.string.refresh), { home.refresh() })
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.packages_order), onPackages)
        Spacer(Modifier.height(12.dp))
        AssistantPanel(graph)
        Spacer(Modifier.height(12.dp))
        // LocalContext can only be read during composition, so the context is captured here for
        // use inside the click lambda.
        val ctx = LocalContext.current
        // Unlike the clear actions, this save runs directly inside the click handler, with null as
        // its second argument.
        TvButton(stringResource(R.string.device_mode), { DeviceModes.save(ctx, null) })
        Spacer(Modifier.height(12.dp))
        RotationButton()
        Spacer(Modifier.height(12.dp))
        // The click returns at once while clearFavoriteItems runs in the launched job. Each click
        // starts a separate job.
        TvButton(stringResource(R.string.clear_favorites), { scope.launch { clearFavoriteItems(graph) } })
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.clear_progress), { scope.launch { clearProgressData(graph) } })
        Spacer(Modifier.height(12.dp))
        // A bound reference to this session's logout, passed as the click handler.
        TvButton(stringResource(R.string.logout), session::logout)
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.protected_note), color = Muted)
        Spacer(Modifier.height(8.dp))
        // The label and VERSION_NAME from the build configuration are joined by a single space.
        Text("${stringResource(R.string.version)} ${BuildConfig.VERSION_NAME}", color = Muted)
      }
    }
}
