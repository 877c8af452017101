package fr.brariro.soufflytv

import fr.brariro.soufflytv.platform.AndroidApp
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.StandIn

/** Starts the stand-in servers of stubs/ on a free port, and gives the platform its context. */
class StandInRule : ExternalResource() {
    lateinit var server: StandIn

    override fun before() {
        AndroidApp.setContext(RuntimeEnvironment.getApplication())
        server = StandIn().start()
        System.setProperty("soufflytv.doh.url", "${server.base}/dns-query")
    }

    override fun after() = server.stop()

    /** The stand-in's programme on air now on the channel of [id]. */
    fun onAir(id: String) = server.schedule.first { it.channel["id"].toString().trim('"') == id && System.currentTimeMillis() in it.start until it.stop }
}
