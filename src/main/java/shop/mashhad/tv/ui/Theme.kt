/*
 * Defines the app's dark navy-and-gold Material 3 theme, a Cairo-based type scale, a
 * phone-versus-TV layout flag read through composition, and a layered gradient backdrop.
 * MashhadTheme wraps content in MaterialTheme, and screens can read isPhoneLayout() to choose a
 * layout.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import shop.mashhad.tv.R

/**
 * Opaque ARGB colours (alpha 0xFF), reused by the colour scheme and text styles below.
 */
val Navy = Color(0xFF0B1530)
val CardNavy = Color(0xFF14213D)
val Ivory = Color(0xFFF4EBDD)
val Gold = Color(0xFFD8A84B)
val Muted = Color(0xFFAEB8C9)

/**
 * Only Normal and Bold faces exist, so other requested weights fall back to the nearest of these
 * two.
 */
val MashhadFont = FontFamily(
    Font(R.font.cairo_regular, FontWeight.Normal),
    Font(R.font.cairo_bold, FontWeight.Bold)
)

// Phone/touch layout flag (true = compact touch UI, false = lean-back TV UI).
val LocalPhoneLayout = staticCompositionLocalOf { false }

/**
 * Returns false (TV layout) unless an ancestor provides LocalPhoneLayout; because the local is
 * static, changing the provided value recomposes the whole subtree.
 */
@Composable
fun isPhoneLayout(): Boolean = LocalPhoneLayout.current

@Composable
fun MashhadTheme(content: @Composable () -> Unit) {
    // Only these six slots are set; every other slot keeps the Material 3 dark default.
    val scheme = darkColorScheme(
        primary = Gold,
        onPrimary = Navy,
        background = Navy,
        onBackground = Ivory,
        surface = CardNavy,
        onSurface = Ivory
    )
    // Styles not set here keep Material defaults without MashhadFont, and these styles carry fixed
    // colours (Ivory, or Muted for bodyMedium).
    val typography = Typography(
        headlineLarge = TextStyle(fontFamily = MashhadFont, fontWeight = FontWeight.Bold, fontSize = 40.sp, color = Ivory),
        headlineMedium = TextStyle(fontFamily = MashhadFont, fontWeight = FontWeight.Bold, fontSize = 28.sp, color = Ivory),
        titleLarge = TextStyle(fontFamily = MashhadFont, fontWeight = FontWeight.Bold, fontSize = 22.sp, color = Ivory),
        bodyLarge = TextStyle(fontFamily = MashhadFont, fontSize = 18.sp, color = Ivory),
        bodyMedium = TextStyle(fontFamily = MashhadFont, fontSize = 16.sp, color = Muted)
    )
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}

// Full-screen vertical navy gradient with a soft gold radial glow layered on top.
@Composable
fun MashhadBackdrop(content: @Composable () -> Unit) {
    // The later background draws over the earlier one, so the translucent glow must come second;
    // the opaque vertical gradient would otherwise hide it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF1A2744),
                        Color(0xFF10192E),
                        Color(0xFF07090F)
                    )
                )
            )
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0x55D8A84B),
                        Color(0x221A2744),
                        Color.Transparent
                    )
                )
            )
    ) {
        content()
    }
}
