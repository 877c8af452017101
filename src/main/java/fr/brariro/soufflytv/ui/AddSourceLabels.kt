/*
 * Holds the test and save button captions as RowScope composable lambdas, each drawing one Text.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AddSourceLabels {
    val testLabel: @Composable RowScope.() -> Unit = { Text("Tester") }
    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
}
