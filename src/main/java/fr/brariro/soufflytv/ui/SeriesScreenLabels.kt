/*
 * Defines two plain-text button contents as RowScope composable lambdas.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Neither label sets a style, so both take the surrounding button's default text style.
 */
internal val restartButtonLabel: @Composable RowScope.() -> Unit =
    { Text("↺ Reprendre du début")}


internal val trailerButtonLabel: @Composable RowScope.() -> Unit =
    { Text("▶ Bande-annonce")}
