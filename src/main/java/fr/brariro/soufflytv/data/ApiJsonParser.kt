/*
 * Passes raw API text to parseJsonOrNull and returns its nullable JSON element unchanged.
 */
package fr.brariro.soufflytv.data

import kotlinx.serialization.json.JsonElement

internal fun parseApiText(text: String): JsonElement? = parseJsonOrNull(text)
