package fr.brariro.soufflytv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared instance whose RowScope receiver fits a Material3 Button content slot.
 */
internal val restartButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit =
    { Text("↺ Reprendre du début")}


internal val trailerButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit =
    { Text("▶ Bande-annonce")}
