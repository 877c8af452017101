package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import fr.brariro.soufflytv.player.TrackOption
import fr.brariro.soufflytv.ui.theme.Cm

// Icon button that opens a dropdown listing the available tracks, with an optional
// "disabled" entry and a muted label when there are no tracks.
@Composable
private fun TrackMenu(
    icon: @Composable () -> Unit,
    options: List<TrackOption>,
    canDisable: Boolean,
    onSelect: (String?) -> Unit,
    onOpen: () -> Unit,
    emptyLabel: String? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // onOpen runs on every press of the button, not just the first.
        IconButton(onClick = {
            expanded = true
            onOpen()
        }) { icon() }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (canDisable) {
                // No selected option marks "Désactivés" as current. An empty list counts as none
                // selected, so the entry shows checked then.
                val none = options.none { it.selected }
                DropdownMenuItem(
                    text = { Text(if (none) "✓  Désactivés" else "     Désactivés") },
                    onClick = {
                        onSelect(null)
                        expanded = false
                    },
                )
            }
            // The empty label only informs: choosing it closes the menu and never calls onSelect.
            if (options.isEmpty() && emptyLabel != null) {
                DropdownMenuItem(
                    text = { Text("     $emptyLabel", color = Cm.textMuted) },
                    onClick = { expanded = false },
                )
            }
            // Unselected labels get blank padding to line up with the "✓" prefix. onSelect
            // receives the option id, while null always means disabling.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = (if (opt.selected) "✓  " else "     ") + opt.label,
                            color = if (opt.selected) Cm.cyan else Cm.text,
                        )
                    },
                    onClick = {
                        onSelect(opt.id)
                        expanded = false
                    },
                )
            }
        }
    }
}
