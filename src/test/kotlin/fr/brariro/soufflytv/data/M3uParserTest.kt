/*
 * Parses one inline playlist that covers header attributes, per-entry catch-up, a group tag, VLC
 * options and an untitled entry, then checks each of the three channels it yields.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3uParserTest {
    @Test
    fun headerCatchupGroupsAndVlcOptions() {
        val playlist = M3uParser.parse(
            """
            #EXTM3U x-tvg-url="http://127.0.0.1/guide.xml, ftp://ignored" catchup="append" catchup-days="45"
            #EXTINF:-1 tvg-id="une.fr" tvg-chno="1" group-title="Infos, France",Une
            #EXTVLCOPT:http-referrer=http://ref/
            #EXTVLCOPT:http-user-agent=Lecteur/1.0
            http://127.0.0.1/live/1.ts
            #EXTINF:-1 catchup="disabled",Deux
            #EXTGRP:Sport
            http://127.0.0.1/live/2.ts
            #EXTINF:-1,
            http://127.0.0.1/movie/u/p/film.mp4
            """.trimIndent(),
        )
        // Only the http guide address is kept from the header's comma-separated list.
        assertEquals(listOf("http://127.0.0.1/guide.xml"), playlist.epgUrls)
        // Destructuring needs at least three channels in the result.
        val (une, deux, film) = playlist.channels
        assertEquals("Infos, France", une.categoryId)
        assertEquals(1, une.number)
        // The header asks for 45 catch-up days, and the channel gets 30.
        assertEquals(30, une.archiveDays)
        assertEquals("append", une.catchup)
        // The referrer option comes out under the HTTP header name Referer.
        assertEquals(mapOf("Referer" to "http://ref/", "User-Agent" to "Lecteur/1.0"), une.headers)
        // Per-entry catch-up overrides the header; #EXTGRP gives the group; options apply once.
        assertEquals("Sport", deux.categoryId)
        assertEquals(0, deux.archiveDays)
        assertEquals(emptyMap<String, String>(), deux.headers)
        // No title: the URL's last segment, a movie by its path, and the default group.
        assertEquals("film.mp4", film.name)
        assertEquals(ItemType.MOVIE, film.type)
        assertEquals(M3uParser.NO_GROUP, film.categoryId)
        assertNull(film.tvgId)
    }
}
