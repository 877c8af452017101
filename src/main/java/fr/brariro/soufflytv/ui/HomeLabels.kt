/*
 * Holds two button labels as composable lambdas with a RowScope receiver, so they can be passed
 * directly as row content.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Setting softWrap to false and maxLines to 1 keeps the label on one line in a narrow button.
 */
internal val restartFromStartLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "↺ Du début",
        softWrap = false,
        maxLines = 1,
    )
}

internal val moreInfoLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Plus d'infos",
        softWrap = false,
        maxLines = 1,
    )
}
