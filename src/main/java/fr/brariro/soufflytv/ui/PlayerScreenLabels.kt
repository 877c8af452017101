/*
 * Holds the player screen's icons and labels as stored composable lambdas. The icon lambdas take
 * no receiver, so they fit plain content slots such as an icon button's. The text labels take a
 * RowScope receiver so they can serve as button row content.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Each icon sets a contentDescription, which accessibility services read out in place of the
 * image, and an explicit tint.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.back,
        contentDescription = "Retour",
        tint = Cm.text,
    )
}

internal val channelListIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.channelList,
        contentDescription = "Liste des chaînes",
        tint = Cm.cyan,
    )
}

internal val audioTrackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.audio,
        contentDescription = "Piste audio",
        tint = Cm.text,
    )
}

internal val pipIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.pip,
        contentDescription = "Image dans l'image",
        tint = Cm.text,
    )
}

internal val fullscreenIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.fullscreen,
        contentDescription = "Plein écran",
        tint = Cm.text,
    )
}

internal val replayLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Revoir")
}

internal val nextLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Suivant")
}
