package shop.mashhad.tv.ui

/** The search page's names for the theme colours of Theme.kt. */
internal object AppColor {
    val Accent = Gold
    val TextPrimary = Ivory
    val TextMuted = Muted
    val BorderLight = Muted
}
