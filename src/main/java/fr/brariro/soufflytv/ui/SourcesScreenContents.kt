/*
 * Holds fixed pieces of the sources screen as lambda values, each built once when the object is
 * first used, so every caller gets the same instance on every recomposition. The receiver type of
 * each value matches the slot it is meant for: LazyItemScope for list items, RowScope for button
 * contents, and no receiver for dialog texts and icon slots.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Composable lambdas that capture nothing, shared by the sources screen.
 */
internal object SourcesScreenContents
{
   // The padding is 16dp horizontal and 0dp vertical.
   val resumeLabel: @Composable LazyItemScope.() -> Unit =
      { SectionLabel(text = "REPRENDRE", modifier = Modifier.padding(16.dp, 0.dp)) }

   // Adds a 4dp vertical gap between list items.
   val itemSpacer: @Composable LazyItemScope.() -> Unit =
      { Spacer(Modifier.height(4.dp)) }

   // Drawn at 60% of the muted text alpha, indented 16dp and 12dp below the item above.
   val footer: @Composable LazyItemScope.() -> Unit =
       {  Text(text = "SoufflyTV v0.8 · GPL v3 · aucune chaîne fournie"
               , color = Cm.textMuted.copy(alpha = 0.6f)
               , style = monoLabel
               , modifier = Modifier.padding(start = 16.dp, top = 12.dp)
      ) }

   // Body of the source-deletion confirmation.
   val deleteConfirmText: @Composable () -> Unit =
      {  Text(text ="Les identifiants, favoris et l'historique de cette source seront effacés de l'appareil."
               , color = Cm.textMuted) }

   // Uses the error color to set the destructive action apart from the default-colored cancel
   // label.
   val deleteButtonText: @Composable RowScope.() -> Unit =
      {  Text(text = "Supprimer", color = Cm.error ) }

   val cancelButtonText: @Composable RowScope.() -> Unit =
      {  Text(text ="Annuler"  ) }

   // The icon has no description because the text beside it names the action; it differs from the
   // add-source button only in its 6dp gap and shorter label.
   val addButtonContent: @Composable RowScope.() -> Unit =
      { Icon(imageVector = AppIcons.add   , contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer( Modifier.width(6.dp))
        Text(text = "Ajouter") }

   // Unlike the add icons, these icons have descriptions because no text labels them.
   val settingsIcon: @Composable () -> Unit =
      { Icon(imageVector = AppIcons.settings   , tint = Cm.textMuted, contentDescription = "Réglages") }

   val addSourceButtonContent: @Composable RowScope.() -> Unit =
      { Icon(imageVector = AppIcons.add   , contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text ="Ajouter une source"  ) }

   val editIcon: @Composable () -> Unit =
     { Icon(   imageVector = AppIcons.edit, tint = Cm.textMuted,   contentDescription = "Modifier") }

   val deleteIcon: @Composable () -> Unit =
     { Icon(   imageVector = AppIcons.delete, tint = Cm.textMuted,   contentDescription = "Supprimer") }
}
