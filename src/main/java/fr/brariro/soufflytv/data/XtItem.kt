/*
 * Holds one entry of the XT feed, which may be a live channel, a movie or a series, as a
 * kotlinx.serialization class. Every property is a nullable String read through the LooseString
 * serializer with a default of null, so a key that a panel's JSON leaves out simply leaves that
 * field null. Live and VOD entries carry their id in streamId while series carry it in seriesId,
 * so a caller needing an id has to check both. The companion's from gives a second way to build an
 * item from an already parsed JsonObject, using the same JSON keys as the SerialName annotations.
 */
package fr.brariro.soufflytv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Représente un élément du flux XT (live/movie/series). Les champs sont optionnels selon le panneau. */
@Serializable
class XtItem(
    // “id” universel (live: stream_id ; vod: stream_id ; séries: series_id)
    @SerialName("stream_id") @Serializable(with = LooseString::class) val streamId: String? = null,
    @SerialName("series_id") @Serializable(with = LooseString::class) val seriesId: String? = null,

    // Noms & images communes
    @Serializable(with = LooseString::class) val name: String? = null,
    @SerialName("stream_icon") @Serializable(with = LooseString::class) val streamIcon: String? = null, // live/vod
    @Serializable(with = LooseString::class) val cover: String? = null,           // séries/vod

    // Catégories / tri
    @SerialName("category_id") @Serializable(with = LooseString::class) val categoryId: String? = null,
    @Serializable(with = LooseString::class) val num: String? = null,

    // EPG / Archive (live)
    @SerialName("epg_channel_id") @Serializable(with = LooseString::class) val epgChannelId: String? = null,
    @SerialName("tv_archive") @Serializable(with = LooseString::class) val tvArchive: String? = null,
    @SerialName("tv_archive_duration") @Serializable(with = LooseString::class) val tvArchiveDuration: String? = null,

    // VOD
    @SerialName("container_extension") @Serializable(with = LooseString::class) val containerExtension: String? = null,

    // Séries/VOD infos courtes (selon endpoint)
    @Serializable(with = LooseString::class) val plot: String? = null,
    @Serializable(with = LooseString::class) val rating: String? = null,
    @Serializable(with = LooseString::class) val added: String? = null,
    @SerialName("last_modified") @Serializable(with = LooseString::class) val lastModified: String? = null
) {
    /**
     * from reads each key through o.s and hands it to the parameter of the matching name, so it
     * bypasses the annotated serializers entirely. Keys without a SerialName, such as name, cover
     * or plot, are looked up by the property name itself. A property added to the constructor must
     * also be added here under its exact JSON key, or from will leave it at its null default.
     */
    companion object {
        // Parse manuel optionnel si besoin (on utilise déjà LooseString via annotations)
        fun from(o: JsonObject): XtItem = XtItem(
            streamId = o.s("stream_id"),
            seriesId = o.s("series_id"),
            name = o.s("name"),
            streamIcon = o.s("stream_icon"),
            cover = o.s("cover"),
            categoryId = o.s("category_id"),
            num = o.s("num"),
            epgChannelId = o.s("epg_channel_id"),
            tvArchive = o.s("tv_archive"),
            tvArchiveDuration = o.s("tv_archive_duration"),
            containerExtension = o.s("container_extension"),
            plot = o.s("plot"),
            rating = o.s("rating"),
            added = o.s("added"),
            lastModified = o.s("last_modified")
        )
    }
}
