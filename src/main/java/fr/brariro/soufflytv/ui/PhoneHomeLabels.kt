/*
 * Holds one resume-from-start label as a RowScope composable lambda, kept to a single line and cut
 * with an ellipsis when it does not fit.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import fr.brariro.soufflytv.ui.theme.Cm

internal val resumeFromStartLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "↺ Reprendre du début",
        color = Cm.text,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
