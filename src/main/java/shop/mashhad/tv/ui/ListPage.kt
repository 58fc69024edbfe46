/*
 * Builds the shared layout for list screens: a fixed header row and, below it, a box that hands
 * all remaining height to the caller's content. The header holds a back button, the title and the
 * optional buttons from PageActions. PageActions emits a button only for each callback that is not
 * null, so callers choose which actions appear by passing null or a lambda.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.R

// Full-screen list page: a header row with back button, title and optional actions,
// followed by the page content filling the remaining height.
@Composable
internal fun ListPage(
    title: String,
    onBack: () -> Unit,
    onSearch: (() -> Unit)? = null,
    onFavorites: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // This is read once per composition and chooses both the horizontal and the vertical padding
    // below.
    val phone = isPhoneLayout()
    Column(Modifier.fillMaxSize().padding(horizontal = if (phone) 12.dp else 36.dp, vertical = if (phone) 12.dp else 20.dp)) {
        // The header row is vertically centered so the taller headline text and the buttons line
        // up.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is always shown and always first, so every list page has a way out.
            TvButton(stringResource(R.string.back), onBack)
            Spacer(Modifier.width(12.dp))
            // With weight(1f) the title takes only the leftover width and is cut to one line, so
            // the action buttons stay at the right edge.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // With both callbacks null, nothing follows the title.
            PageActions(onSearch, onFavorites)
        }
        Spacer(Modifier.height(16.dp))
        // The weight fills only the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}


/**
 * Emits its buttons straight into the caller's layout with no wrapper of its own, so the caller's
 * Row places them inline after the title.
 */
@Composable

fun PageActions(onSearch: (() -> Unit)?, onFavorites: (() -> Unit)?) {
    // The spacer sits inside each null check, so a gap appears only before a button that is
    // actually shown.
    if (onSearch != null) { Spacer(Modifier.width(8.dp)); TvButton(stringResource(R.string.search), onSearch) }
    // Favorites always comes after search when both are present.
    if (onFavorites != null) { Spacer(Modifier.width(8.dp)); TvButton(stringResource(R.string.favorites), onFavorites) }
}
