/*
 * Draws a heading in the theme's titleLarge style, the same look as Section's title, with no gap
 * or content attached.
 */
package shop.mashhad.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A result section's heading, in the style of [Section]'s title. */
@Composable
internal fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge)
}
