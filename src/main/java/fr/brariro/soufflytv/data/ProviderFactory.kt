/*
 * Builds the IptvProvider that matches the Source's subtype and passes it the shared HttpClient.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Source
import io.ktor.client.HttpClient

/**
 * Used as an expression, this when must cover every Source subtype.
 */
fun createProvider(source: Source, http: HttpClient): IptvProvider = when (source) {
    is Source.M3u -> M3uProvider(source, http)
    is Source.Xtream -> XtreamProvider(source, http)
    is Source.Stalker -> StalkerProvider(source, http)
}
