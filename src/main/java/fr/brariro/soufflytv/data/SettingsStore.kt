/*
 * Holds the current settings as Compose state, loads them from an app file, and saves each change
 * in the background. Both load and update replace the value and then call applyGlobals, so global
 * state follows it.
 */
package fr.brariro.soufflytv.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.writeAppFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Observable settings, persisted to settings.json. */
class SettingsStore(private val scope: CoroutineScope) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    var value by mutableStateOf(Settings()); private set

    suspend fun load() {
        val text = readAppFile(FILE) ?: return
        // A file that fails to decode falls back to defaults. A missing file returns early and
        // keeps the current value.
        value = try { json.decodeFromString(Settings.serializer(), text) } catch (e: Exception) { Settings() }
        applyGlobals(value)
    }

    fun update(transform: (Settings) -> Settings) {
        value = transform(value)
        applyGlobals(value)
        // The value is captured before launching, so the write saves this update's result even if
        // a later update reassigns value first.
        val snapshot = value
        scope.launch { writeAppFile(FILE, json.encodeToString(Settings.serializer(), snapshot)) }
    }

    private companion object { const val FILE = "settings.json" }
}
