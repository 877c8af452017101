package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Provides the "Maintenant" caption as a RowScope composable lambda, colored with the theme's
 * cyan.
 */
internal object GuideLabels {
    val nowLabel: @Composable RowScope.() -> Unit = { Text("Maintenant", color = Cm.cyan) }
}
