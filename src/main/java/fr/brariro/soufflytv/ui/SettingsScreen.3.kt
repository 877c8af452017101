package fr.brariro.soufflytv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isDnsChecking(state: MutableState<Boolean>): Boolean = state.value

internal fun setDnsChecking(state: MutableState<Boolean>, checking: Boolean) {
    state.value = checking
}

private fun dnsResults(state: MutableState<List<DnsCheck>>): List<DnsCheck> = state.value

// Lance une vérification DNS : vide les résultats précédents puis lance les tests en arrière-plan.
private fun startDnsCheck(scope: CoroutineScope, checking: MutableState<Boolean>, result: MutableState<List<DnsCheck>>, state: AppState) {
    // The checking flag is raised and old results cleared before the launch, so the screen never
    // shows previous results alongside the new run.
    setDnsChecking(checking, true)
    setDnsResults(result, emptyList())
    // The tests run in the given scope; this function returns right away without waiting for them.
    scope.launch {
        runDnsChecks(state, result, checking)
    }
}

// --- Filtres de catégories ---------------------------------------------------------
@Composable
private fun FiltersSection(state: AppState) {
    val sources = state.sources.collectAsState().value
    Text(
        "Catégories affichées",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.text,
        fontSize = 15.sp,
    )
    Text(
        "Masque les catégories qui ne t'intéressent pas (langues, pays, adultes…) : elles disparaissent des listes, du guide TV et de la recherche.",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.textMuted,
        fontSize = 12.sp,
    )
    // With no account, a placeholder replaces the per-account section lists.
    if (sources.isEmpty()) Text(
        "Aucun compte pour le moment.",
        modifier = Modifier.padding(14.dp),
        color = Cm.textMuted,
        fontSize = 13.sp,
    )
    else sources.forEach { account ->
        val sections = remember(account) { state.provider(account).sections }
        Text(
            account.name,
            color = Cm.cyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
        )
        // The row scrolls horizontally so an account with many sections stays reachable instead of
        // being clipped.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            sections.forEach { s ->
                // nombre de catégories masquées dans cette section
                val count = state.library.hiddenIds(account.id, s).size
                // Each button opens category management for this account and this section only.
                OutlinedButton(onClick = { state.navigate(Screen.ManageCategories(account, s)) }) {
                    Icon(AppIcons.filter, null, Modifier.size(18.dp), tint = Cm.cyan)
                    Spacer(Modifier.width(8.dp))
                    // The hidden-count suffix is added only when at least one category is hidden,
                    // e.g. "· 3 masquée(s)".
                    Text(s.label + if (count > 0) " · $count masquée(s)" else "", color = Cm.text)
                }
            }
        }
    }
}

// Libellé d'un décalage exprimé en minutes, ex. « +1 h 05 » ou « −30 min ».
private fun offsetLabel(min: Int): String = when {
    // Zero gets a plain label with no sign.
    min == 0 -> "Aucun"
    // Positive offsets reuse the negative formatting and drop its leading "−", e.g. 65 → "−1 h 05"
    // → "+1 h 05".
    min > 0 -> "+" + offsetLabel(-min).drop(1)        // réutilise la mise en forme négative
    else -> { val a = -min; if (a < 60) "−$a min" else { val h = a / 60; val m = a % 60; if (m == 0) "−$h h" else "−$h h ${m.toString().padStart(2, '0')}" } }
}
