/*
 * Lays out the login screen as two equal columns: the intro and phone-pairing QR code on the left,
 * and the server, user and password fields on the right. TvLoginLayout only rescales density.
 * TvLoginContent then works out padding, gap and QR size from the space it measures in that scaled
 * density, so everything scales together. Field values, the error and the pairing address all come
 * from the caller, and each edit or login press goes back through the callbacks unchanged.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.min
import shop.mashhad.tv.core.pair.PairServer

/**
 * Example: on a 480x360dp screen the ratios are 0.5 and 0.667, so scale is 0.5 and the width limit
 * decides. On a 1920x1080dp screen both ratios exceed 1, so scale stays 1.
 */
@Composable
fun TvLoginLayout(
    server: String, user: String, pass: String, error: String?,
    address: PairServer.Address?, onServer: (String) -> Unit, onUser: (String) -> Unit, onPass: (String) -> Unit, onLogin: () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // The layout is designed for 960x540dp; on smaller screens the density is lowered so the
    // whole design fits, but it is never scaled up beyond its authored size.
    val scale = min(1f, min(maxWidth / 960.dp, maxHeight / 540.dp))
    val baseDensity = LocalDensity.current
    // Only density is scaled, so the dp sizes inside shrink with the screen, and sp text shrinks
    // too because it is converted through density as well as fontScale.
    CompositionLocalProvider(LocalDensity provides Density(baseDensity.density * scale, baseDensity.fontScale)) {
        TvLoginContent(server, user, pass, error, address, onServer, onUser, onPass, onLogin)
    }
}

@Composable
internal fun TvLoginContent(
    server: String, user: String, pass: String, error: String?,
    address: PairServer.Address?, onServer: (String) -> Unit, onUser: (String) -> Unit, onPass: (String) -> Unit, onLogin: () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // Children measure in the scaled density, so a 640x360dp screen (scale 0.667) appears here as
    // 960x540dp, giving 76.8dp side padding.
    val hp    = maxWidth * 0.08f
    // Padding and gap are fractions of the measured size: at 960x540dp, vp is 43.2dp and gap is
    // 48dp.
    val vp    = maxHeight * 0.08f
    val gap   = maxWidth * 0.05f
    // At a measured height of 540dp, 30% is 162dp, so the cap yields 160dp.
    val qrSize = minOf(maxHeight * 0.30f, 160.dp)
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = hp, vertical = vp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Both columns take weight 1f, so they split the width left after padding and gap equally.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // LoginIntro and LoginFields take positional flags whose meaning is defined where
            // those functions are declared.
            LoginIntro(false, true)
            Spacer(Modifier.height(18.dp))
            PhonePairing(address, qrSize)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LoginFields(server, user, pass, error, onServer, onUser, onPass, true, onLogin)
        }
    }
}
