/*
 * Exposes XmltvParser's finish() as finishProgrammes, returning its string-keyed map of programme
 * lists unchanged.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme

internal fun XmltvParser.finishProgrammes(): Map<String, List<Programme>> = finish()
