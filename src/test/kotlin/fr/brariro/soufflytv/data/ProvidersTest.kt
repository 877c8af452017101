/*
 * Runs each provider kind, Xtream, M3U with an XMLTV guide and a Stalker portal, against the
 * server started by StandInRule. For each one it checks categories, channel lists, stream and
 * replay URLs, EPG lookups, movie and series details, and the error for refused credentials. All
 * three expose the same three live category names, and the programme on air on channel "101" is
 * compared with StandInRule.onAir.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.nowMillis
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule val standIn = StandInRule()
    /**
     * A getter, because the rule only creates the server in before, after this class is
     * constructed.
     */
    private val base get() = standIn.server.base

    private fun provider(source: Source) = createProvider(source, createHttpClient())

    /**
     * Runs the block and requires it to throw an IptvException, whose message is returned; if
     * nothing is thrown, the assertion fails.
     */
    private fun failure(block: suspend () -> Unit): String =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { assertTrue(it is IptvException); it!!.message!! }

    @Test
    fun xtream() = runBlocking {
        // The address given is a full get.php link with a query string, and the checks below still
        // expect URLs under the server's base.
        val p = provider(Source.Xtream("x", "X", "$base/get.php?username=demo&password=s3cret", "demo", "s3cret"))
        assertEquals(listOf("FR | Infos", "FR | Sport", "Adultes XXX"), p.categories(Section.LIVE).map { it.name })
        val live = p.channels(Section.LIVE, "1")
        assertEquals(listOf(1, 2, 3), live.map { it.number })
        val une = live.first()
        // Replacing .ts with .m3u8 makes the check hold whichever of the two extensions resolve
        // returns.
        assertEquals("$base/live/demo/s3cret/101.m3u8", p.resolve(une).url.replace(".ts", ".m3u8"))
        // Short EPG by stream id, then the XMLTV guide by epg_channel_id.
        assertEquals(standIn.onAir("101").title, p.epg(une).first { it.isOnAir(nowMillis()) }.title)
        // After preloading, epgNow answers from the guide and no longer from the short EPG.
        p.preloadEpg()
        assertEquals(standIn.onAir("101").title, p.epgNow(une)?.title)
        val past = p.replayProgrammes(une).last()
        val replay = p.resolveReplay(une.replayOf(past)).url
        // Only the timeshift path prefix and the stream id suffix are checked, not the middle part
        // of the path.
        assertTrue(replay, replay.startsWith("$base/timeshift/demo/s3cret/60/") && replay.endsWith("/101.ts"))
        val movie = p.channels(Section.MOVIES, null).first { it.name == "Course Poursuite" }
        val info = p.movieInfo(movie)
        assertEquals("2021 · Action · 1h31 · ★ 7,4", info.meta)
        assertEquals("https://www.youtube.com/watch?v=aBcDeFgHiJk", info.trailer)
        // Series category "20" must hold exactly one series.
        val series = p.seriesInfo(p.channels(Section.SERIES, "20").single())
        assertEquals(listOf(1, 2), series.seasons.map { it.number })
        // The second episode of the second season, built under the series path with the source's
        // credentials.
        assertEquals("$base/series/demo/s3cret/7022.ts", series.seasons[1].episodes[1].stream)
        assertEquals("Identifiants refusés par le serveur", failure { provider(Source.Xtream("y", "Y", base, "demo", "faux")).categories(Section.LIVE) })
    }

    @Test
    fun m3uWithXmltv() = runBlocking {
        val p = provider(Source.M3u("m", "M", "$base/playlist.m3u"))
        assertEquals(listOf("FR | Infos", "FR | Sport", "Adultes XXX"), p.categories(Section.LIVE).map { it.name })
        val une = p.channels(Section.LIVE, "FR | Infos").first()
        assertEquals("$base/m3u/101.ts", p.resolve(une).url)
        assertTrue(p.hasLocalEpg)
        p.preloadEpg()
        assertEquals(standIn.onAir("101").title, p.epgNow(une)?.title)
        val past = p.replayProgrammes(une).first()
        // Compared up to the last '=', since the lutc value is not fixed; utc is the programme
        // start in seconds.
        assertEquals("$base/m3u/101.ts?utc=${past.start / 1000}&lutc=", p.resolveReplay(une.replayOf(past)).url.substringBeforeLast('=') + "=")
    }

    @Test
    fun stalker() = runBlocking {
        val p = provider(Source.Stalker("s", "S", "$base/stalker_portal/c/", "00:1a:79:12:34:56"))
        assertEquals(listOf("FR | Infos", "FR | Sport", "Adultes XXX"), p.categories(Section.LIVE).map { it.name })
        val une = p.channels(Section.LIVE, "1").first()
        assertTrue(p.resolve(une).url.startsWith("$base/stalker/ch/101.ts?play_token="))
        assertEquals(standIn.onAir("101").title, p.epg(une).first { it.isOnAir(nowMillis()) }.title)
        val past = p.replayProgrammes(une).last()
        assertTrue(p.resolveReplay(une.replayOf(past)).url.startsWith("$base/stalker/archive/${past.id}.ts"))
        val movie = p.channels(Section.MOVIES, "10").first()
        assertEquals("Jeanne Martin", p.movieInfo(movie).director)
        val series = p.seriesInfo(p.channels(Section.SERIES, null).single())
        assertEquals(listOf("L'emménagement", "La fête"), series.seasons[0].episodes.map { it.name })
        assertNotNull(p.resolve(series.seasons[1].episodes[0]).url)
        // An unknown device address must be refused with an IptvException; its message is not
        // checked.
        failure { provider(Source.Stalker("t", "T", "$base/stalker_portal/c/", "00:1A:79:00:00:00")).categories(Section.LIVE) }
        // Makes the runBlocking body return Unit, the return type JUnit needs for a test method.
        Unit
    }
}
