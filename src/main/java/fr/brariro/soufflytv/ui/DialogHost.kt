package fr.brariro.soufflytv.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Pilha de diálogos abertos; o último da lista está no topo.
class DialogHost {
    /**
     * A snapshot list, so pushing or popping an entry recomposes whatever renders the stack.
     */
    val entries = mutableStateListOf<DialogEntry>()

    // Fecha o diálogo do topo; devolve false se a lista estiver vazia.
    fun dismissTop(): Boolean {
        val top = entries.lastOrNull() ?: return false
        // Only the callback runs here; the entry stays in the list unless onDismiss removes it.
        top.onDismiss()
        return true
    }
}
