/*
 * Draws the app name, the brand line and the login hint in one of two arrangements chosen by
 * sideBySide. The side-by-side form puts name and brand in one bottom-aligned row with fixed font
 * sizes, then the hint. The stacked form draws each text full width, using the centered flag for
 * alignment. The function emits its texts straight into the caller's layout, so the caller's
 * Column or Row decides how they stack.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import shop.mashhad.tv.R

// Draws the app name, brand line and login hint, either with name and brand in one row
// or stacked full width.
@Composable
internal fun LoginIntro(centered: Boolean, sideBySide: Boolean = false) {
    // Only the stacked layout reads this; the side-by-side row always starts at the leading edge,
    // whatever centered is.
    val align = if (centered) TextAlign.Center else TextAlign.Start
    // When sideBySide is true, the centered argument has no effect at all.
    if (sideBySide) {
        // Name and brand share a bottom-aligned row; the hint goes below it
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // The 34sp bold name sets the row's height, and the smaller brand is aligned against
            // its bottom.
            Text(
                stringResource(R.string.app_name),
                color = Ivory, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                fontFamily = MashhadFont,
            )
            Spacer(Modifier.width(12.dp))
            // The 8dp bottom padding lifts the 14sp brand off the row's bottom edge, so it does
            // not sit flush with the foot of the 34sp name.
            Text(
                stringResource(R.string.brand_latin),
                color = Gold, fontSize = 14.sp, fontFamily = MashhadFont,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The explicit 22sp line height gives the 15sp hint room between wrapped lines.
        Text(
            stringResource(R.string.login_hint),
            color = Muted, fontSize = 15.sp, fontFamily = MashhadFont, lineHeight = 22.sp,
        )
        // Returning here stops the stacked texts below from being drawn too.
        return
    }
    // Each stacked text fills the width because textAlign places lines only within the text's own
    // bounds; without it Center would show no effect.
    Text(
        stringResource(R.string.app_name),
        style = MaterialTheme.typography.headlineLarge,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
    // In the stacked form the brand is 18sp, larger than the 14sp used beside the name.
    Text(
        stringResource(R.string.brand_latin),
        color = Gold, fontSize = 18.sp, fontFamily = MashhadFont,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    // The hint uses the theme's default size here, unlike the fixed 15sp in the side-by-side form.
    Text(
        stringResource(R.string.login_hint),
        color = Muted,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
}
