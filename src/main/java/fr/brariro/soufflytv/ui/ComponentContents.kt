/*
 * Gathers shared slot contents as composable lambdas: an empty row, back and clear icons, and a
 * retry button body.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.ui.theme.Cm

internal object ComponentContents {
    /**
     * Draws nothing, for a RowScope slot that must be filled but should stay blank.
     */
    val emptyRowContent: @Composable RowScope.() -> Unit = {}
    val backIcon: @Composable () -> Unit = { Icon(AppIcons.back, "Retour", tint = Cm.text) }
    /**
     * Uses the muted tint, unlike the back icon's full text color.
     */
    val clearIcon: @Composable () -> Unit = { Icon(AppIcons.close, "Effacer", tint = Cm.textMuted) }
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(AppIcons.refresh, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Réessayer")
    }
}
