package fr.brariro.soufflytv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.ui.theme.Cm

// Décalage du guide, borné à ±12 h, puis rechargement des guides
private fun setGuideOffset(state: AppState, minutes: Int) {
    // Minutes are clamped to -720..720, so 900 becomes 720 (12 h). Guides are reloaded only after
    // the update so they pick up the new offset.
    state.settings.update { it.copy(guideOffset = minutes.coerceIn(-720, 720)) }
    state.reloadGuides(false)
}

@Composable
private fun ParentalSection(state: AppState) {
    val settings = state.settings.value
    val p = state.parental
    // Code en cours de saisie : null = pas de saisie, "" = 1re saisie, sinon code à confirmer
    val code = remember { mutableStateOf<String?>(null) }
    // Message d'erreur affiché dans la saisie du code
    val confirm = remember { mutableStateOf<String?>(null) }

    Text(
        "Un code à 4 chiffres protège les catégories adultes, les réglages et " +
            "les comptes. Une fois saisi, plus rien n'est demandé jusqu'à la " +
            "fermeture de SoufflyTV.",
        color = Cm.textMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 14.dp),
    )

    if (!p.enabled) {
        OutlinedButton(
            onClick = { code.value = ""; confirm.value = null },
            modifier = Modifier.padding(14.dp),
        ) { Text("Activer le contrôle parental") }
    } else {
        Text(
            if (p.unlocked) "Actif · déverrouillé jusqu'à la fermeture de l'appli"
            else "Actif · verrouillé",
            color = Cm.cyan,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        )
        SwitchRow(
            "Catégories adultes",
            "Affichées avec un cadenas ; le code est demandé pour les " +
                "ouvrir. Cachées ailleurs (accueil, recherche, guide) " +
                "tant que c'est verrouillé",
            settings.lockAdult,
        ) { v -> state.settings.update { it.copy(lockAdult = v) } }
        SwitchRow(
            "Réglages",
            "Le code est demandé pour ouvrir les réglages et les filtres",
            settings.lockSettings,
        ) { v -> state.settings.update { it.copy(lockSettings = v) } }
        SwitchRow(
            "Comptes",
            "Le code est demandé pour ajouter, modifier ou supprimer un compte",
            settings.lockAccounts,
        ) { v -> state.settings.update { it.copy(lockAccounts = v) } }

        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = { p.lockNow() }) { Text("Verrouiller tout de suite") }
            OutlinedButton(
                onClick = {
                    p.ask("Changer le code parental") {
                        // Changing the code goes through p.ask first, then restarts the two-step
                        // entry with the previous error cleared.
                        code.value = ""
                        confirm.value = null
                    }
                },
            ) { Text("Changer le code") }
            // p.disable is only reached through p.ask's callback, so turning protection off also
            // goes through p.ask.
            OutlinedButton(
                onClick = {
                    p.ask("Désactiver le contrôle parental") { p.disable() }
                },
            ) { Text("Désactiver") }
        }
        Text(
            "Code oublié : efface les données de SoufflyTV " +
                "(Android : Paramètres → Applications → SoufflyTV → Stockage). " +
                "Les comptes seront à remettre : pense à faire une sauvegarde.",
            color = Cm.textMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp),
        )
    }

    // Saisie du nouveau code (deux fois)
    val s = code.value
    if (s != null) {
        // Dismissing at either step discards the pending code, so a half-entered code is never
        // kept.
        PinDialog(
            title = if (s.isEmpty()) "Nouveau code parental" else "Confirme le code",
            message = if (s.isEmpty()) "4 chiffres, à bien retenir" else "Tape-le une seconde fois",
            error = confirm.value,
            onDismiss = { code.value = null },
            onComplete = { given ->
                when {
                    // The first entry only stores the code and switches the dialog to
                    // confirmation; nothing is enabled yet.
                    s.isEmpty() -> code.value = given       // 1re saisie
                    // Both entries match: the code is enabled, and setting code to null closes the
                    // dialog.
                    given == s -> { p.enable(given); code.value = null } // confirmée
                    else -> {
                        // On a mismatch the entry restarts from the first step with this error
                        // shown, rather than asking for the confirmation again.
                        confirm.value = "Les deux codes ne correspondent pas"
                        code.value = ""                     // on recommence
                    }
                }
            },
        )
    }
}
