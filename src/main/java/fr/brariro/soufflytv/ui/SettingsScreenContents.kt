/*
 * Holds the settings screen's fixed labels and texts as composable lambdas stored in values, so
 * the screen can pass them straight into slots. Values with a RowScope receiver go into button
 * content slots, which lay out their children in a row. Values without a receiver fill dialog or
 * plain text slots.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.brariro.soufflytv.platform.isAndroid
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.ui.theme.Cm

// Fixed button and text contents shared by the settings screen.
internal val clearHistoryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Effacer l'historique et les reprises")
    }
/**
 * The variant label is chosen at each composition, and isTvBuild is tested first. A build where
 * both checks hold therefore reads "version TV", and "version ordinateur" appears only when
 * neither holds.
 */
internal val aboutText: @Composable () -> Unit = {
        Text(
        text = "SoufflyTV 0.9 (" +
            (if (isTvBuild()) "version TV"
            else if (isAndroid()) "version smartphone" else "version ordinateur") +
            ") — lecteur IPTV libre sous licence GPL v3.\n" +
            "Aucune chaîne ni liste n'est fournie : l'application lit " +
            "uniquement les sources que tu ajoutes.\n" +
            "Lecture : Media3 (Android), libVLC (ordinateur).",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.textMuted,
        fontSize = 13.sp
    )
    }
/**
 * Has no receiver, so it fits a dialog's text slot, and it uses the same muted color as the about
 * text.
 */
internal val clearHistoryDialogText: @Composable () -> Unit = {
        Text(
        text = "Les chaînes récentes et les positions de reprise " +
            "seront supprimées. Les favoris sont conservés.",
        color = Cm.textMuted
    )
    }
/**
 * The confirm button of the clear-history dialog uses the theme's error color to mark it as the
 * destructive choice.
 */
internal val clearConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Effacer",
            color = Cm.error
        )
    }
/**
 * No color is set here, so the text takes the content color supplied by the enclosing button.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler")
    }
/**
 * Uses the Unicode minus sign rather than an ASCII hyphen.
 */
internal val minusThirtyMinutesLabel: @Composable RowScope.() -> Unit = {
        Text(
        text = "\u2212 30 min",
        color = Cm.text
    )
    }
internal val plusThirtyMinutesLabel: @Composable RowScope.() -> Unit = {
        Text(
        text = "+ 30 min",
        color = Cm.text
    )
    }
internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(
        text = "Remettre à zéro",
        color = Cm.text
    )
    }
internal val refreshGuideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Mettre à jour le guide maintenant")
    }
/**
 * The icon has a null contentDescription, so accessibility services skip it and the text alone
 * names the action. The 8 dp spacer separates the icon and the text within the row.
 */
internal val enableLockLabel: @Composable RowScope.() -> Unit = {
        Icon(
        imageVector = AppIcons.lock,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Cm.cyan
    )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Activer : choisir un code",
            color = Cm.text
        )
    }
internal val lockNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Verrouiller maintenant",
            color = Cm.text
        )
    }
internal val changeCodeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Changer le code",
            color = Cm.text
        )
    }
internal val disableLockLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Désactiver",
            color = Cm.text
        )
    }
