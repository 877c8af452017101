/*
 * Defines two fixed-text button contents as composable lambdas with a RowScope receiver, the shape
 * Material3 Button's content slot takes.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import fr.brariro.soufflytv.ui.theme.Cm

internal val watchButtonLabel: @Composable RowScope.() -> Unit =
    { Text("▶ Regarder", fontWeight = FontWeight.Bold)}


/**
 * Unlike the bold watch label, this one keeps normal weight and sets its colour from Cm.text.
 */
internal val ignoreButtonLabel: @Composable RowScope.() -> Unit =
    { Text("Ignorer", color = Cm.text)}
