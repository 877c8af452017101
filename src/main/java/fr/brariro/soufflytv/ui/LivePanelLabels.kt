/*
 * Holds one back-to-groups label as a composable lambda with a RowScope receiver, so a button can
 * take it directly as its row content.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

internal val backToGroupsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "◀ Groupes",
        color = Cm.cyan,
        fontSize = 12.sp,
        style = monoLabel,
    )
}
