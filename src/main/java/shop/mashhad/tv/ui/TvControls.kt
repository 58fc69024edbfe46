/*
 * Supplies two D-pad-friendly building blocks that the TV screens share: a filled button and a
 * single-line text field. TvButton reads isPhoneLayout() on each composition to choose between a
 * compact size and a full size. It can also bind a caller's FocusRequester, so a screen can move
 * focus onto it. TvField is fully controlled: it shows whatever value the caller passes and
 * reports edits through onValueChange. The caller must therefore hold the text and pass the new
 * string back, or typing shows nothing. The field's only internal state is whether it has focus,
 * which picks the border colour.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every colour and size here depends only on highlighted and the phone-layout flag, so two buttons
 * with equal arguments look identical. onClick is handed to Button unchanged.
 */
@Composable
fun TvButton(
    label: String,
    highlighted: Boolean = false,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The phone layout shrinks padding from 28/12 dp to 14/8 dp and the label from 20 sp to 16 sp.
    val phone = isPhoneLayout()
    // focusRequester is attached only when a requester is given. Highlighted swaps to a gold
    // container with navy text.
    Button(
        onClick = onClick,
        modifier = Modifier.let { if (requester != null) it.focusRequester(requester) else it },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlighted) Gold else CardNavy,
            contentColor = if (highlighted) Navy else Ivory,
        ),
        contentPadding = PaddingValues(horizontal = if (phone) 14.dp else 28.dp, vertical = if (phone) 8.dp else 12.dp),
    ) {
        // No maxLines is set, so a label too long for the button wraps onto more lines instead of
        // being cut.
        Text(label, fontFamily = MashhadFont, fontSize = if (phone) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * compact lowers the text from 22 to 18 sp and the vertical padding from 14 to 9 dp, while the
 * side padding stays 16 dp. The caller's modifier comes first in the chain, so its size or focus
 * modifiers sit outside fillMaxWidth and the border. Only Done and Next are wired in
 * KeyboardActions, so with any other imeAction, such as Search, onAction is never called.
 */
@Composable
internal fun TvField(
    value: String,
    hint: String,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    compact: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    // Drives the border colour: gold while focused, muted otherwise. onFocusChanged comes before
    // border, and padding after it, so the padding falls inside the border.
    var focused by remember { mutableStateOf(false) }
    // A password field always uses KeyboardType.Password, whatever keyboardType is passed. Done
    // and Next both call onAction, so either imeAction works with one callback.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(
            color = Ivory,
            fontSize = if (compact) 18.sp else 22.sp,
            fontFamily = MashhadFont,
            textAlign = TextAlign.Center,
        ),
        cursorBrush = SolidColor(Gold),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onAction() }, onNext = { onAction() }),
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(2.dp, if (focused) Gold else Muted, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 14.dp),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    // The hint is 2 to 4 sp smaller than typed text: 16 vs 18 compact, 18 vs 22
                    // otherwise.
                    Text(
                        hint, color = Muted, fontSize = if (compact) 16.sp else 18.sp,
                        fontFamily = MashhadFont, textAlign = TextAlign.Center,
                    )
                }
                // Drawn after the hint so the text and cursor layer sit above the placeholder in
                // the Box. The hint is only composed while value is empty.
                inner()
            }
        },
    )
}
