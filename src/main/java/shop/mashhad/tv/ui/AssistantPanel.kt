/*
 * Renders a card that shows the assistant's current status and catalog coverage, with buttons to
 * turn it on or off and to start a pending download. It collects the assistant's state and enabled
 * flows plus three count flows from the catalog DAO, then maps each state to exactly one status
 * string. The understood count depends on the Ready state's version, so that query is rebuilt when
 * the version changes.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import shop.mashhad.tv.R
import shop.mashhad.tv.ai.AssistantState
import shop.mashhad.tv.data.AppGraph

@Composable
internal fun AssistantPanel(graph: AppGraph) {
    val assistant = graph.assistant
    val state by assistant.state.collectAsState()
    val enabled by assistant.enabled.collectAsState()
    val dao = graph.db.catalog()
    // remember keeps the same Flow across recompositions, so the query is not restarted on every
    // redraw; 0 is shown until the first value arrives.
    val titles by remember { dao.titleCount() }.collectAsState(0)
    val details by remember { dao.detailCount() }.collectAsState(0)
    // Any state other than Ready yields version 0, and the understood count is only displayed in
    // Ready.
    val version = (state as? AssistantState.Ready)?.version ?: 0
    // Keyed on version, so a Ready state with a new version replaces the query instead of reusing
    // the old one.
    val understood by remember(version) { dao.understoodCount(version) }.collectAsState(0)
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardNavy).padding(16.dp)
    ) {
        Text(stringResource(R.string.assistant_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            when (val current = state) {
                AssistantState.Off -> stringResource(R.string.assistant_off)
                AssistantState.Unsupported -> stringResource(R.string.assistant_unsupported)
                AssistantState.Starting -> stringResource(R.string.loading)
                is AssistantState.WaitingForWifi -> stringResource(R.string.assistant_wifi, current.megabytes)
                AssistantState.NoSpace -> stringResource(R.string.assistant_space)
                AssistantState.Offline -> stringResource(R.string.assistant_offline)
                is AssistantState.Downloading -> stringResource(R.string.assistant_downloading, (current.progress * 100).toInt())
                is AssistantState.Ready -> stringResource(R.string.assistant_ready, understood, titles, details)
                AssistantState.Failed -> stringResource(R.string.assistant_failed)
            },
            color = Ivory
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.assistant_privacy), color = Muted, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label names the action a press performs, which is the opposite of the current
            // enabled value.
            TvButton(stringResource(if (enabled) R.string.assistant_turn_off else R.string.assistant_turn_on)) {
                assistant.setEnabled(!enabled)
            }
            // Download now appears only while the assistant is waiting for Wi-Fi.
            if (state is AssistantState.WaitingForWifi) {
                TvButton(stringResource(R.string.assistant_download_now)) { assistant.downloadNow() }
            }
        }
    }
}
