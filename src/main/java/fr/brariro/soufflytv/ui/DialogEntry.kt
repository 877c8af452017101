package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Modal dialogs on demand (see [DialogHost]).
// One entry in the list [DialogHost.entries] = one dialog.

class DialogEntry(
    content: @Composable () -> Unit,
    onDismiss: () -> Unit
) {
    /**
     * Backed by snapshot state, so replacing content or onDismiss recomposes readers without
     * swapping the entry in the list.
     */
    var content: @Composable () -> Unit by mutableStateOf(content)
    var onDismiss: () -> Unit by mutableStateOf(onDismiss)
}
