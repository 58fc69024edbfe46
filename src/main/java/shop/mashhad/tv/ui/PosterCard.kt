/*
 * Shared building blocks for the TV screens. PosterCard keeps its own focus flag in remembered
 * state, redraws its border from that flag whenever the focus system reports a change, and passes
 * clicks and long presses straight to the caller. Its poster loads asynchronously through Coil,
 * and only when a URL is present. channelNumber gives each channel a sort key from its stored
 * number or from its title. Section and the TvButton shorthand are thin wrappers that add no
 * state.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import shop.mashhad.tv.data.ItemEntity

/**
 * Writes focus into state the caller holds, so code outside the modifier chain can read it.
 */
private fun Modifier.categoryLineFocusHandler(
    onFocus: (() -> Unit)?,
    state: MutableState<Boolean>
): Modifier = onFocusChanged {
    // The flag follows both focus gain and loss, but onFocus runs only on gain.
    state.value = it.isFocused
    if (it.isFocused) onFocus?.invoke()
}

/**
 * Builds a channel's sort key in up to three steps: the stored number, then digits in the title,
 * then a fallback that sorts last.
 */
fun channelNumber(item: ItemEntity): Int {
    // A stored value of zero or below counts as unset. A positive number wins even when the title
    // also holds digits.
    if (item.number > 0) return item.number
    // Otherwise use the first run of up to four digits in the title.
    val fromTitle = Regex("""(\d{1,4})""").find(item.title)?.groupValues?.get(1)?.toIntOrNull()
    // Items with no positive number and no digits in the title get Int.MAX_VALUE, so an ascending
    // sort by this value puts them last. A title like "Sport 12345" yields 1234.
    return fromTitle ?: Int.MAX_VALUE
}

/**
 * Emits a heading, a 10 dp gap and the content straight into the caller's layout with no wrapping
 * container, so the parent decides how they are arranged.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(10.dp))
    content()
}

@Composable
internal fun PosterCard(title: String, imageUrl: String?, large: Boolean = false, onLongPress: (() -> Unit)? = null, onClick: () -> Unit) {
    // Each card remembers its own flag. The flag sets both the border width (3 dp or 1 dp) and its
    // colour.
    val isFocused = remember { mutableStateOf(false) }
    // A large card is landscape (220x120 dp) and a normal card is portrait (160x220 dp).
    val targetWidth = if (large) 220.dp else 160.dp
    val targetHeight = if (large) 120.dp else 220.dp

    // The column is exactly as wide as the card, so the title below wraps at the card's edge.
    Column(modifier = Modifier.width(targetWidth)) {
        // onFocusChanged must stay before clickable in the chain, because it only reports focus
        // from the focusable that clickable adds after it; reversing them would stop the gold
        // border from appearing.
        Box(
            modifier = Modifier
                .size(width = targetWidth, height = targetHeight)
                .clip(RoundedCornerShape(12.dp))
                .background(CardNavy)
                .border(if (isFocused.value) 3.dp else 1.dp, if (isFocused.value) Gold else CardNavy, RoundedCornerShape(12.dp))
                .onFocusChanged { isFocused.value = it.isFocused }
                .combinedClickable(onLongClick = onLongPress, onClick = onClick)
        ) {
            // With a null or blank URL no request is made, and only the navy background shows.
            if (!imageUrl.isNullOrBlank()) {
                // The context is read inside the branch, so a card with no URL never reads it.
                val context = LocalContext.current
                // Coil is asked for a 240x360 pixel image whatever the card's shape. Crop then
                // fills the box and trims whatever overflows it, and with crossfade off the image
                // appears at once.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .size(240, 360)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Fixed 8 dp gap between the image box and its title.
        Spacer(modifier = Modifier.height(8.dp))
        // Long titles stop after two lines and end with an ellipsis.
        Text(
            title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontFamily = MashhadFont,
            fontSize = 16.sp
        )
    }
}

/**
 * Forwards to the other TvButton overload with false as its second argument.
 */
@Composable
fun TvButton(label: String, onClick: () -> Unit) {
    TvButton(label, false, onClick = onClick)
}
