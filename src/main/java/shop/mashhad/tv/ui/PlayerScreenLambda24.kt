package shop.mashhad.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class PlayerScreenLambda24(
    val label2: String,
    val selected1: Boolean,
    val badgeColor2: Long,
    val textColor2: Long,
    val dynamicText: Boolean,
    val fallbackBackgroundColor: Int,
    val secondaryFlag: Boolean,
    val tertiaryFlag: Boolean,
    val onClick1: Function0<Any?>,
    val onFocusChanged: Function1<Any?, Any?>,
    val onKeyDown: Function0<Any?>,
    val onKeyUp: Function0<Any?>,
    val modifier: Modifier,
    val composedContentColor: Int,
    val changedFlags: Int,
    val localBaseContributionColor: Int,
) : Function2<Composer?, Int, Any?> {
    /**
     * The Composer and Int given on each call are appended after the captured values, so they must
     * stay the last two arguments to lambda24.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? {
        // The Boolean, Long and Int fields can be swapped within their own type and still compile,
        // so keep this order aligned with lambda24.
        return lambda24(label2, selected1, badgeColor2, textColor2, dynamicText, fallbackBackgroundColor, secondaryFlag, tertiaryFlag, onClick1, onFocusChanged, onKeyDown, onKeyUp, modifier, composedContentColor, changedFlags, localBaseContributionColor, p1, p2)
    }
}
