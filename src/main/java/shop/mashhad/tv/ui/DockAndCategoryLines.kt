/*
 * Provides list pieces shared by dock-style lists and category menus. reveal scrolls a
 * LazyListState just enough to bring a target index into view, comparing it with what the last
 * layout pass showed. DockLine draws a passive row whose look comes entirely from its flags.
 * CategoryLine is a focusable, clickable row that tracks its own focus and can report each focus
 * gain to a callback. Both use the gold, navy and ivory palette with MashhadFont.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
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
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** اگر اندیس وارد/خارج بصری باشد، فقط با اسکرول کم‌منتقل کن (بدون پرش کل صفحه). */
internal suspend fun reveal(state: LazyListState, index: Int, size: Int) {
    // An empty list has nothing to reveal, so no scroll happens.
    if (size <= 0) return
    // An out-of-range index is clamped to the nearest end, so callers may pass past-the-end
    // values.
    val i = index.coerceIn(0, size - 1)
    // The visible range comes from the last completed layout pass.
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    // Before the first layout pass nothing is visible, so there is no frame to compare against and
    // we jump directly.
    if (visible.isEmpty()) {
        state.scrollToItem(i)
        return
    }
    val first = visible.first().index
    val last = visible.last().index
    when {
        // scrollToItem puts i at the top edge, the smallest move that shows it.
        i < first -> state.scrollToItem(i)               // بالاتر از قاب → برو به لبهٔ بالا
        // i == last also scrolls, because the last visible item may be only partly shown.
        i >= last -> {                                   // پایین‌تر از قاب → پایین بیاور با همان اسکرول کم
            // This is one less than the number of visible items. For example, first=10, last=15,
            // i=16 gives 5, so top=12.
            val visibleCount = (last - first).coerceAtLeast(1)
            // Clamped at 0, so a target near the start never asks for a negative index.
            val top = (i - visibleCount + 1).coerceAtLeast(0)
            // The target ends up near the bottom of a frame of about the same size, instead of
            // jumping to the top.
            state.scrollToItem(top)
        }
        else -> { /* داخل قاب دیده می‌شود → تکان نخور */ }
    }
}

/**
 * Draws one row of a dock list. active fills the row gold and turns all text navy, current shows
 * the gold side bar, showStar adds a star, and num shows in a fixed column. The row has no focus
 * or click handling of its own.
 */
@Composable
internal fun DockLine(text: String, num: Int?, active: Boolean, current: Boolean, showStar: Boolean, maxTitleLines: Int = 1) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp)
            .background(if (active) Gold.copy(alpha = .85f) else Color.Transparent)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small gold bar marks the playing channel or the opened category.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .background(if (current) Gold else Color.Transparent)
        )
        Spacer(Modifier.width(6.dp))
        // Numbers outside 1..9999 are hidden, which keeps them inside the fixed 28dp column.
        if (num != null && num in 1..9999) {
            Text(
                num.toString(),
                modifier = Modifier.width(28.dp),
                color = if (active) Navy else Gold,
                fontFamily = MashhadFont,
                fontSize = 14.sp,
                maxLines = 1
            )
        }
        // The star sits between the number and the title, so a starred row's title starts further
        // right.
        if (showStar) Text("★", color = if (active) Navy else Gold, modifier = Modifier.padding(end = 4.dp), fontFamily = MashhadFont)
        // weight(1f) gives the title all the width left after the bar, number and star;
        // maxTitleLines defaults to one line.
        Text(
            text, modifier = Modifier.weight(1f),
            color = if (active) Navy else Ivory,
            fontFamily = MashhadFont, fontSize = 15.sp, maxLines = maxTitleLines, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a large menu row with gold fill and navy text while focused or highlighted. The 3dp border
 * shows only while focused, so a highlighted row without focus keeps the thin 1dp border.
 */
@Composable
internal fun CategoryLine(
    text: String,
    iconUrl: String?,
    highlighted: Boolean = false,
    modifier: Modifier = Modifier,
    onFocusedCb: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // وضعیت فوکوس را نگه دار و هنگام گرفتن فوکوس callback را صدا بزن
    val onFocus = remember(onFocusedCb) {
        { fs: FocusState ->
            focused = fs.isFocused
            if (fs.isFocused) onFocusedCb?.invoke()
        }
    }
    // clip comes first so that background and border follow the rounded shape; onFocusChanged
    // comes before clickable so it sees the focus that clickable adds.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused || highlighted) Gold else CardNavy)
            .border(if (focused) 3.dp else 1.dp, Gold, shape)
            .onFocusChanged(onFocus)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank URL drops both the icon and its spacer.
        if (!iconUrl.isNullOrBlank()) {
            // The image request builder needs a Context, which is read from composition.
            val ctx = LocalContext.current
            // Decodes at 128x128 pixels instead of the full image size.
            val req = ImageRequest.Builder(ctx).data(iconUrl).size(128, 128).crossfade(false).build()
            // The 128-pixel decode is shown in a 52dp box and cropped to fill it.
            AsyncImage(
                model = req,
                contentDescription = null,
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(14.dp))
        }
        // Names wrap to two lines and then end in an ellipsis; text colour follows the same focus
        // or highlight rule as the background.
        Text(
            text,
            color = if (focused || highlighted) Navy else Ivory,
            fontFamily = MashhadFont, fontSize = 18.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}
