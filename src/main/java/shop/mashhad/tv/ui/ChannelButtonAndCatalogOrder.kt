/*
 * Renders a focusable TV row for a channel and a toggle for video rotation, builds the comparator
 * that orders catalog items, and saves and restores the last live item. The rotation toggle,
 * rememberLive and lastLiveRequest all use the "mashhad_ui" preferences file. rememberLive writes
 * the last_live_* keys that lastLiveRequest later reads back into a live PlayRequest.
 */
package shop.mashhad.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import shop.mashhad.tv.R
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest

@Composable
internal fun ChannelButton(entity: ItemEntity, onClick: () -> Unit) {
    // Set by onFocusChanged; when true the row turns Gold and its text turns Navy, so the focused
    // row stands out.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Only numbers 1..9999 are shown; otherwise a bullet is displayed.
    val number = channelNumber(entity).takeIf { it in 1..9999 }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) Gold else CardNavy)
            .border(1.dp, Gold, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = number?.toString() ?: "•",
            modifier = Modifier.width(48.dp),
            color = if (focused) Navy else Gold,
            fontSize = 18.sp,
            fontFamily = MashhadFont,
        )
        // The thumbnail and its spacer appear only for a non-blank poster, so rows without one put
        // the title right after the 48dp number column.
        if (!entity.poster.isNullOrBlank()) {
            val context = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(entity.poster)
                    .size(96, 96)
                    .crossfade(false)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = entity.title,
            color = if (focused) Navy else Ivory,
            fontSize = 18.sp,
            fontFamily = MashhadFont,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun RotationButton() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE) }
    // Starts from the stored flag, defaulting to on when the key is missing; it is read once per
    // composition.
    var on by remember { mutableStateOf(prefs.getBoolean("rotate_video", true)) }
    TvButton(
        stringResource(if (on) R.string.rotate_on else R.string.rotate_off),
        remember(prefs) {
            {
                on = !on
                // apply saves the new value in the background, so the toggle does not wait for the
                // disk.
                prefs.edit().putBoolean("rotate_video", on).apply()
            }
        },
    )
}

// 0 when the name contains an Arabic-block character, 1 otherwise, so Arabic names sort first.
private fun arabicFirst(name: String): Int =
    if (name.none { it.code in 0x0600..0x06FF }) 1 else 0

/**
 * compareBy checks its keys in order, and each later key only breaks ties. For live with groups
 * and pinned ["b","a"], id "b" ranks 0, "a" ranks 1 and unpinned items rank Int.MAX_VALUE. Next
 * come Arabic names before others, then channel number ascending, then name. For other kinds the
 * first and third keys are always 0, so the order is Arabic first, then name.
 */
fun <T> catalogOrder(
    kind: String,
    name: (T) -> String,
    number: (T) -> Int,
    groups: Boolean = false,
    id: (T) -> String = { "" },
    pinned: List<String> = emptyList(),
): Comparator<T> = compareBy(
    { if (groups && kind == "live") pinned.indexOf(id(it)).let { p -> if (p < 0) Int.MAX_VALUE else p } else 0 },
    { arabicFirst(name(it)) },
    { if (kind == "live") number(it) else 0 },
    name,
)

internal fun lastLiveRequest(context: Context): PlayRequest? {
    val prefs = context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE)
    // A missing or blank id returns null, so no request is built.
    val id = prefs.getString("last_live_id", null)?.takeIf { it.isNotBlank() } ?: return null
    // The title falls back to an empty string, while the poster and extension may stay null. The
    // last three arguments are fixed at null, 0L and null.
    return PlayRequest(
        "live",
        id,
        prefs.getString("last_live_title", "") ?: "",
        prefs.getString("last_live_poster", null),
        prefs.getString("last_live_ext", null),
        null,
        0L,
        null,
    )
}

internal fun rememberLive(context: Context, item: ItemEntity) {
    // Writes the keys that lastLiveRequest reads back, plus the category key.
    context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE).edit()
        .putString("last_live_id", item.refId)
        .putString("last_live_category", item.categoryId)
        .putString("last_live_title", item.title)
        .putString("last_live_poster", item.poster)
        .putString("last_live_ext", item.extension)
        .apply()
}
