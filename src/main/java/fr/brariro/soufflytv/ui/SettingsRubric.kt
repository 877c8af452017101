package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** A settings rubric with its title, icon and content. */
internal class SettingsRubric(val title: String, val icon: ImageVector, val content: @Composable () -> Unit)
