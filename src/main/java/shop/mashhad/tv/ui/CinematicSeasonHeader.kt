/*
 * Shows a season heading built from the season string resource, in Gold at 18 sp with MashhadFont.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import shop.mashhad.tv.R

@Composable
internal fun LazyItemScope.CinematicSeasonHeader(
    season: Int,
) {
        // Padding is 10 dp above and 4 dp below the heading.
        Text(stringResource(R.string.season, season), modifier = Modifier.padding(top = 10.dp, bottom = 4.dp), color = Gold, fontSize = 18.sp, fontFamily = MashhadFont)
}
