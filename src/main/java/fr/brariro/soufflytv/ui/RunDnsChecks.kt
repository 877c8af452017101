package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.data.serverHost
import fr.brariro.soufflytv.platform.checkDns
import kotlinx.coroutines.CancellationException

/**
 * Checks DNS resolution of the provider hosts under the configured mode. Hosts are deduplicated,
 * capped at six (cloudflare.com when there are none) and checked one by one; the rows are then
 * published and the testing flag cleared.
 */
internal suspend fun runDnsChecks(
    state: AppState,
    results: MutableState<List<DnsCheck>>,
    testing: MutableState<Boolean>,
) {
    // Sources without a host are dropped before the cap; five sources on two hosts give two
    // checks.
    val hosts = state.sources.value.mapNotNull { it.serverHost() }.distinct().take(6).ifEmpty { listOf("cloudflare.com") }
    val mode = state.settings.value.dns
    val rows = ArrayList<DnsCheck>(hosts.size)
    // Hosts are checked sequentially, so the total wait is the sum of all lookups.
    for (host in hosts) {
        // A failed check counts as an error row; a cancelled one stops the checks.
        val r = runCatching { checkDns(host, mode) }
            .getOrElse { if (it is CancellationException) throw it; DnsCheck(host, "erreur", "erreur", false) }
        rows.add(r)
    }
    // Results appear all at once, then testing is cleared.
    results.value = rows
    testing.value = false
}
