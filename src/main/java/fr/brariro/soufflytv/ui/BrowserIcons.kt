/*
 * Provides search and categories icons as composable lambdas tinted with the theme text color.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import fr.brariro.soufflytv.ui.theme.Cm

internal object BrowserIcons {
    val searchIcon: @Composable () -> Unit = { Icon(AppIcons.search, "Rechercher", tint = Cm.text) }
    /**
     * Draws the back arrow, described as "Catégories".
     */
    val categoriesIcon: @Composable () -> Unit = { Icon(AppIcons.back, "Catégories", tint = Cm.text) }
}
