package fr.brariro.soufflytv.platform

import fr.brariro.soufflytv.data.DnsMode
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Le client OkHttp unique de l'app, dont la résolution suit le mode DNS choisi : SYSTEM laisse faire
 * l'appareil, les autres passent par DNS-over-HTTPS. La propriété système `soufflytv.doh.url`
 * remplace l'adresse des résolveurs publics (tests et démarrage local, voir stubs/).
 */
object SecureDns {
    private val endpoints = mapOf(
        DnsMode.CLOUDFLARE to "https://cloudflare-dns.com/dns-query",
        DnsMode.QUAD9 to "https://dns.quad9.net/dns-query",
        DnsMode.GOOGLE to "https://dns.google/dns-query",
    )

    @Volatile
    var mode: DnsMode = DnsMode.SYSTEM
        private set

    private val bootstrap = OkHttpClient()
    private val resolvers = ConcurrentHashMap<DnsMode, Dns>()

    private fun resolver(mode: DnsMode): Dns = if (mode == DnsMode.SYSTEM) Dns.SYSTEM else resolvers.getOrPut(mode) {
        val url = System.getProperty("soufflytv.doh.url") ?: endpoints.getValue(mode)
        DnsOverHttps.Builder().client(bootstrap).url(url.toHttpUrl()).build()
    }

    val client: OkHttpClient = bootstrap.newBuilder().dns { host -> resolver(mode).lookup(host) }.build()

    fun select(mode: DnsMode) { this.mode = mode }

    fun lookupWith(mode: DnsMode, host: String): List<InetAddress> = resolver(mode).lookup(host)
}
