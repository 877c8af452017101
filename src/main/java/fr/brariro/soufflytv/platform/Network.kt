package fr.brariro.soufflytv.platform

import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.data.DnsMode
import fr.brariro.soufflytv.data.IptvException
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Dns

fun platformHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(OkHttp) {
        engine {
            // newBuilder keeps SecureDns.client's resolver and connection pool; the new dispatcher
            // gives this client its own request queue and limits.
            preconfigured = SecureDns.client.newBuilder()
                // Dispatcher propre à ce client.
                .dispatcher(okhttp3.Dispatcher())
                .build()
        }
        block()
    }

fun applyDnsMode(mode: DnsMode) {
    SecureDns.select(mode)
}

/** Ensemble des adresses IP résolues, pour confronter deux résolutions. */
private fun addressSet(addresses: List<InetAddress>?): Set<String>? =
    addresses?.mapNotNull { it.hostAddress }?.toSet()

/** Résume une résolution : adresses (max 3) ou marqueur d'échec lisible. */
private fun describe(result: Result<List<InetAddress>>): String =
    result.fold(
        onSuccess = { addresses ->
            addresses.mapNotNull { it.hostAddress }.distinct().take(3)
                .joinToString(", ").ifEmpty { "aucune adresse" }
        },
        onFailure = { error ->
            when {
                error !is UnknownHostException -> "erreur (${error.message ?: error::class.simpleName})"
                // An UnknownHostException with a cause is shown as unreachable; one without a
                // cause is shown as not found.
                error.cause != null -> "injoignable"
                else -> "introuvable"
            }
        },
    )

suspend fun checkDns(host: String, mode: DnsMode): DnsCheck = withContext(Dispatchers.IO) {
    val system = runCatching { Dns.SYSTEM.lookup(host) }
    // Comparer à ce que le réseau servirait vraiment : en mode système on teste le
    // fournisseur par défaut de l'app (Cloudflare), pas "rien du tout".
    val effective = if (mode == DnsMode.SYSTEM) DnsMode.CLOUDFLARE else mode
    val secure = runCatching { SecureDns.lookupWith(effective, host) }
    // A failed lookup counts as an empty set, so a DOH failure never sets filtered.
    val systemIps = addressSet(system.getOrNull()).orEmpty()
    val secureIps = addressSet(secure.getOrNull()).orEmpty()
    DnsCheck(
        host = host,
        system = describe(system),
        secure = describe(secure),
        // Alerte = le DOH sert des adresses ET aucune ne correspond à la résolution système.
        differs = secureIps.isNotEmpty() && systemIps.intersect(secureIps).isEmpty(),
    )
}

suspend fun streamText(
    url: String, headers: Map<String, String>, onChunk: (String) -> Unit,
): Unit = withContext(Dispatchers.IO) {
    val request = okhttp3.Request.Builder().url(url).apply {
        headers.forEach { (name, value) -> header(name, value) }
    }.build()
    // Client partagé (DOH) : même résolveur que les autres appels.
    SecureDns.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // use closes the response on this path too.
            throw IptvException("Guide TV : erreur HTTP ${response.code}")
        }
        // Dégzippe à la main si le flux commence par l'en-tête gzip, puis lit par blocs.
        val raw = java.io.BufferedInputStream(response.body!!.byteStream(), 64 * 1024)
        // Mark before peeking at two bytes; reset rewinds so the gzip stream or the reader still
        // sees them. An empty body reads -1 and is treated as plain text.
        raw.mark(4)
        val b1 = raw.read()
        val b2 = raw.read()
        raw.reset()
        val gzipMagic = b1 == 0x1f && b2 == 0x8b
        val source = if (gzipMagic) java.util.zip.GZIPInputStream(raw, 64 * 1024) else raw
        // The reader decodes UTF-8 across network reads, so onChunk gets text rather than raw
        // bytes.
        source.reader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(32 * 1024)
            while (true) {
                // Cancellation is checked only between blocks; a blocking read is not interrupted.
                ensureActive()
                val read = reader.read(buffer)
                if (read < 0) break
                onChunk(String(buffer, 0, read))
            }
        }
    }
}
