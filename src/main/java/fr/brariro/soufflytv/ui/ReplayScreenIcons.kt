/*
 * Holds a composable lambda that draws AppIcons.back tinted with Cm.text.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * "Chaînes" is the content description that accessibility services read aloud.
 */
private val backIcon: @Composable () -> Unit =
    { Icon(AppIcons.back, "Chaînes", tint = Cm.text)}
