package shop.mashhad.tv.ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

// Pins the overlay to the right edge, centred vertically, whatever the
// layout direction.
internal object PlayerOverlayAlignment : Alignment {
    /**
     * layoutDirection is ignored. For example, an 400×600 overlay in 1920×1080 sits at (1520,
     * 240).
     */
    override fun align(size: IntSize, space: IntSize, layoutDirection: LayoutDirection): IntOffset =
        IntOffset(
            x = space.width - size.width,
            y = (space.height - size.height) / 2,
        )
}
