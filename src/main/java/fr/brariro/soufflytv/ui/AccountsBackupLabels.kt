/*
 * Holds the save, restore, from-file and from-link captions as RowScope composable lambdas, each
 * drawing a single French Text.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object properties are built once, so every caller reuses the same lambda instance.
 */
internal object AccountsBackupLabels {
    val saveLabel: @Composable RowScope.() -> Unit = { Text("Sauvegarder") }
    val restoreLabel: @Composable RowScope.() -> Unit = { Text("Restaurer") }
    val fromFileLabel: @Composable RowScope.() -> Unit = { Text("Depuis un fichier") }
    val fromLinkLabel: @Composable RowScope.() -> Unit = { Text("Depuis un lien") }
}
