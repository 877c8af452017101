/*
 * Holds a list of Source values in memory, published as a StateFlow, and mirrors that list to a
 * JSON file through the platform's secure file helpers. load reads and decodes the file, while
 * save, saveAll and remove rebuild the list and then rewrite the whole file. All four run under
 * one Mutex, so each change and its write finish before the next call starts.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.readSecureFile
import fr.brariro.soufflytv.platform.writeSecureFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SourceRepository {
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; classDiscriminator = "type"; encodeDefaults = true }
    private val serializer = ListSerializer(Source.serializer())
    private val mutex = Mutex()

    private val _sources = MutableStateFlow<List<Source>>(emptyList())
    val sources: StateFlow<List<Source>> = _sources.asStateFlow()

    suspend fun load() {
        mutex.withLock {
            // When no file is returned, the current list stays as it is.
            val s = readSecureFile(FILE) ?: return
            try { _sources.value = json.decodeFromString(serializer, s) }
            catch (e: Exception) {
                // Keep corrupt bytes for recovery without overwriting the original.
                writeSecureFile("$FILE.bak", s); _sources.value = emptyList()
            }
        }
    }

    suspend fun save(source: Source) = mutex.withLock {
        val cur = _sources.value
        val i = cur.indexOfFirst { it.id == source.id }
        // An existing id is replaced at its own position, so the order is kept; a new id is
        // appended at the end.
        _sources.value = if (i >= 0) cur.toMutableList().also { it[i] = source } else cur + source
        persist()
    }

    suspend fun saveAll(sources: List<Source>) = mutex.withLock {
        val cur = _sources.value
        val byId = cur.associateBy { it.id }.toMutableMap()
        val order = cur.map { it.id }.toMutableList()
        // Known ids keep their place and take the new value, new ids are appended in input order,
        // and for a duplicate id in the input the last one wins; for example, current [a, b] with
        // input [b', c] gives [a, b', c].
        for (s in sources) { if (s.id !in byId) order += s.id; byId[s.id] = s }
        _sources.value = order.mapNotNull { byId[it] }
        persist()
    }

    suspend fun remove(id: String) = mutex.withLock {
        // Removing an id that is not present still rewrites the file with the same list.
        _sources.value = _sources.value.filterNot { it.id == id }
        persist()
    }

    /**
     * Called only while the lock is held, so it writes exactly the list that was just set.
     */
    private suspend fun persist() = writeSecureFile(FILE, json.encodeToString(serializer, _sources.value))

    private companion object { const val FILE = "sources.json" }
}
