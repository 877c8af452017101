package fr.brariro.soufflytv.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Stack of open dialogs; the last one in the list is on top.
class DialogHost {
    /**
     * A snapshot list, so pushing or popping an entry recomposes whatever renders the stack.
     */
    val entries = mutableStateListOf<DialogEntry>()

    // Dismisses the top dialog; returns false when the list is empty.
    fun dismissTop(): Boolean {
        val top = entries.lastOrNull() ?: return false
        // Only the callback runs here; the entry stays in the list unless onDismiss removes it.
        top.onDismiss()
        return true
    }
}
