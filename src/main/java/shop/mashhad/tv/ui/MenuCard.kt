/*
 * Draws one clickable tile whose fill, border width and text colour follow its own focus state, so
 * D-pad focus shows without any state held by the caller. An optional FocusRequester lets the
 * caller move focus onto a chosen tile.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A large menu tile (home sections, device picker). Compact tiles fill the width in a short row;
 * the others are fixed-size cards. Focus swaps to a gold card with navy text.
 */
@Composable
internal fun MenuCard(label: String, compact: Boolean = false, requester: FocusRequester? = null, onClick: () -> Unit) {
    // Local to each card and set only by onFocusChanged below; it starts false, so a card draws
    // unfocused until focus actually lands on it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: focusRequester and onFocusChanged come before clickable, so they
    // attach to and observe the clickable's focus target, and clip comes before background so the
    // fill keeps the rounded shape.
    Box(
        Modifier
            .let { if (requester != null) it.focusRequester(requester) else it }
            .then(if (compact) Modifier.fillMaxWidth().height(64.dp) else Modifier.size(240.dp, 140.dp))
            .clip(shape)
            .background(if (focused) Gold else CardNavy)
            .border(if (focused) 3.dp else 1.dp, Gold, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Compact tiles use 20 sp text to fit their 64 dp height; full cards use 26 sp.
        Text(
            label, color = if (focused) Navy else Ivory, fontFamily = MashhadFont,
            fontSize = if (compact) 20.sp else 26.sp, fontWeight = FontWeight.Bold,
        )
    }
}
