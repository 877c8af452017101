package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Season
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Construit la liste des saisons (triées) et leurs épisodes depuis la réponse de la série. */
internal fun XtreamProvider.seasonsOf(json: JsonObject): List<Season> {
    val bySeason = linkedMapOf<Int, MutableList<Channel>>()
    when (val eps = json["episodes"]) {
        // Champ "episodes" = objet indexé par numéro de saison.
        is JsonObject -> eps.forEach { (key, value) ->
            val season = key.toIntOrNull()
            // A non-numeric key yields a null season, passed on to episodeOf.
            value.asObjects().forEach { obj -> addEpisode(bySeason, obj, season) }
        }
        // Champ "episodes" = tableau de tableaux ou d'objets, sans saison imposée.
        is JsonArray -> eps.forEach { value ->
            when (value) {
                is JsonArray -> value.asObjects().forEach { obj -> addEpisode(bySeason, obj, null) }
                is JsonObject -> addEpisode(bySeason, value, null)
                else -> {}
            }
        }
        else -> {}
    }
    // Seasons ascend by number; episodes without a number sort as 0, ahead of episode 1.
    return bySeason.entries.sortedBy { it.key }
        .map { (number, eps) -> Season(number, eps.sortedBy { it.number ?: 0 }) }
}

/** Ajoute un épisode JSON au regroupement par saison, le cas échéant. */
private fun XtreamProvider.addEpisode(
    bySeason: MutableMap<Int, MutableList<Channel>>,
    obj: JsonObject,
    seasonFromParent: Int?,
) {
    // Episodes episodeOf rejects are dropped and create no season.
    val (season, episode) = episodeOf(obj, seasonFromParent) ?: return
    // A season's list is created only with its first episode, so no season is empty.
    bySeason.getOrPut(season) { mutableListOf() }.add(episode)
}
