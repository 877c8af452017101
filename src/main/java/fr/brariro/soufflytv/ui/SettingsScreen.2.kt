package fr.brariro.soufflytv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.data.DnsMode
import fr.brariro.soufflytv.platform.isAndroid
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun DnsSection(state: AppState) {
    val s = state.settings.value
    val scope = rememberCoroutineScope()
    // `testing` and `checks` live only in this composition. Leaving the screen forgets past
    // results.
    var testing by remember { mutableStateOf(false) }
    var checks by remember { mutableStateOf<List<DnsCheck>>(emptyList()) }

    Text("DNS sécurisé", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Certaines box bloquent des serveurs IPTV par leur DNS. Avec un DNS sécurisé (chiffré), " +
            "SoufflyTV demande l'adresse des serveurs directement à Cloudflare, Quad9 ou Google : " +
            "listes, guide TV, affiches et vidéo.",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    // VPN / DNS filtering local (ex. DNSphere) : ces apps élaguent le DNS du
    // système elles-mêmes ⇒ rien à paramétrer ici.
    Text(
        "Tu utilises déjà un VPN ou un bloqueur DNS (DNSphere…) ? Il gère le DNS " +
            "lui-même : laisse « Appareil ».",
        color = Cm.textMuted, fontSize = 12.sp,
        modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 14.dp),
    )
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DnsMode.entries.forEach { mode ->
            Pill(mode.label, s.dns == mode) {
                state.settings.update { it.copy(dns = mode) }
                // Results describe the previous resolver, so they are dropped as soon as the mode
                // changes.
                checks = emptyList() // résultats périmés après changement
            }
        }
    }
    // Only for a secure mode off Android. It is appended to `detail` and starts with ". " so it
    // reads as the end of that sentence.
    val relayNote = if (s.dns != DnsMode.SYSTEM && !isAndroid) {
        ". Sur ordinateur, la vidéo passe alors par un petit relais interne à SoufflyTV."
    } else ""
    Text(
        s.dns.detail + relayNote,
        color = Cm.textMuted, fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 14.dp),
    )
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = {
            testing = true
            scope.launch {
                // Runs off the main thread. It reads the setting at click time, not the snapshot
                // `s`. In « Appareil » mode it falls back to Cloudflare so there is always a
                // secure resolver to compare against.
                checks = withContext(Dispatchers.Default) {
                    // comparer le DNS système au DNS sécurisé courant (ou Cloudflare)
                    val secure = state.settings.value.dns.takeIf { it != DnsMode.SYSTEM }
                        ?: DnsMode.CLOUDFLARE
                    DnsDiagnostic.check(state.accounts.value, secure)
                }
                testing = false
            }
        },
        enabled = !testing,
        modifier = Modifier.padding(horizontal = 14.dp),
    ) {
        Text(if (testing) "Test en cours…" else "Tester avec mes comptes")
    }
    // Must follow the same fallback as the test above, or the result lines would name the wrong
    // resolver.
    val secureLabel = (if (s.dns == DnsMode.SYSTEM) DnsMode.CLOUDFLARE else s.dns).label
    checks.forEach { c ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text(c.host, color = Cm.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Box / appareil : ${c.system}", color = Cm.textMuted, fontSize = 12.sp)
            Text("$secureLabel : ${c.secure}", color = Cm.textMuted, fontSize = 12.sp)
            // Branch order matters. A secure resolver that fails is checked first, so its error is
            // never reported as blocking by the box.
            when {
                c.secure == "injoignable" || c.secure.startsWith("erreur") ->
                    Text(
                        "Le DNS sécurisé ne répond pas sur ce réseau : un VPN ou un bloqueur " +
                            "DNS (DNSphere…) le bloque sans doute. SoufflyTV utilise alors " +
                            "celui de l'appareil ; dans ce cas, laisse « Appareil ».",
                        color = Cm.textMuted, fontSize = 12.sp,
                    )
                // Blocking is only flagged when the secure resolver did find the host. If both
                // return "introuvable", this falls through to `differs` or to the "same answer"
                // line.
                c.system == "introuvable" && c.secure != "introuvable" ->
                    Text(
                        "⚠ Introuvable avec le DNS de la box : probablement bloqué. Le DNS sécurisé règle le problème.",
                        color = Cm.error, fontSize = 12.sp,
                    )
                c.differs ->
                    Text(
                        "⚠ Adresses différentes : la box redirige peut-être ce serveur (blocage). " +
                            "Si les chaînes ne se lancent pas, active le DNS sécurisé.",
                        color = Cm.error, fontSize = 12.sp,
                    )
                else ->
                    Text("✓ Même réponse : pas de blocage par le DNS.", color = Cm.success, fontSize = 12.sp)
            }
        }
    }
}
