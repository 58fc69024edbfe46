/*
 * Renders the phone pairing panel from a PairServer.Address. It shows a QR code built locally with
 * ZXing beside a title, manual instructions, the address without its scheme and the pairing code,
 * and then a privacy note. A null address means there is no network, and only a short note
 * appears. QrCode encodes its string once per distinct content and paints each dark module as a
 * rectangle on a white, rounded canvas.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import shop.mashhad.tv.R
import shop.mashhad.tv.core.pair.PairServer

/** Shows the local pairing address as a QR code, link and code, or a note when there is no network. */
@Composable
internal fun PhonePairing(address: PairServer.Address?, qrSize: Dp) {
    // Availability is decided by the caller passing null; nothing here retries or waits for a
    // network.
    if (address == null) {
        Text(
            text = stringResource(R.string.pair_no_network),
            color = Muted,
            fontSize = 14.sp,
            fontFamily = MashhadFont,
        )
        // Without an address, the pairing details and the privacy note below are both skipped.
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The QR encodes address.qr, which is a separate field from the url shown as text; qrSize
        // sets both sides, which keeps the canvas square as QrCode's cell sizing expects.
        QrCode(address.qr, Modifier.size(qrSize))
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                stringResource(R.string.pair_title),
                color = Ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MashhadFont,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.pair_manual),
                color = Muted,
                fontSize = 13.sp,
                fontFamily = MashhadFont,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(4.dp))
            // The URL is always laid out left to right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    address.url.removePrefix("http://"),
                    color = Gold,
                    fontSize = 14.sp,
                    fontFamily = MashhadFont,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            // The code is passed as the format argument of the pair_code resource and sits outside
            // the LTR block, so it follows the screen's own layout direction.
            Text(
                stringResource(R.string.pair_code, address.code),
                color = Gold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MashhadFont,
            )
        }
    }
    // PhonePairing emits the Row, this spacer and the note as siblings, so the caller's container
    // decides how they stack.
    Spacer(Modifier.height(10.dp))
    Text(
        stringResource(R.string.pair_private),
        color = Muted,
        fontSize = 12.sp,
        fontFamily = MashhadFont,
        lineHeight = 17.sp,
    )
}

/** Renders [content] as a QR code with ZXing: dark modules in navy on a white background; draws nothing if encoding fails. */
@Composable
private fun QrCode(content: String, modifier: Modifier) {
    // Keyed on content, so the matrix is rebuilt only when the pairing address changes, not on
    // every recomposition.
    val matrix = remember(content) {
        // An encoding failure, such as content too long for a QR code, yields null, and the
        // composable then draws nothing instead of throwing during composition.
        runCatching {
            // Width and height 0 make ZXing return the smallest matrix, with one cell per module.
            // MARGIN 1 keeps a one-module quiet zone on each side, so a 25-module code gives a
            // 27×27 matrix.
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull()
    } ?: return

    // clip comes before background, so both the white fill and the drawn modules are cut to the
    // rounded corners.
    Canvas(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(Color.White)) {
        // The cell size comes from the width alone, so the canvas should be square. For example, a
        // 27-cell matrix on 135 px gives 5 px cells.
        val cell = size.width / matrix.width
        // Rows run top to bottom and columns left to right, matching the BitMatrix x and y order
        // used by get.
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // A set bit is a dark module; unset cells keep the white background, so only dark
                // modules are drawn.
                if (matrix.get(x, y)) {
                    // Each cell is drawn half a pixel larger so that neighbouring cells overlap.
                    // This hides hairline seams when the cell size is fractional.
                    drawRect(
                        color = Navy,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + .5f, cell + .5f),
                    )
                }
            }
        }
    }
}
