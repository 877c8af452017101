package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section
import java.util.concurrent.CancellationException

/**
 * Charge les chaînes du groupe pour la section Live, puis masque la liste des groupes.
 */
private suspend fun loadShownChannels(
    browser: BrowserModel,
    group: Category,
    onShowGroups: (Boolean) -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    shownList: androidx.compose.runtime.MutableState<List<Channel>>,
    shownGroup: androidx.compose.runtime.MutableState<Category>,
) {
    // Any previous error is cleared before the fetch starts.
    loading.value = true
    loadError.value = null
    try {
        val data = browser.channelsFor(Section.LIVE, group)
        // On failure these keep their previous values; only loadError changes.
        shownList.value = data
        shownGroup.value = group
    } catch (e: CancellationException) {
        // Annulation coopérative : pas une erreur.
        throw e
    } catch (e: Throwable) {
        loadError.value = e.toUserMessage()
    } finally {
        // Also runs on cancellation, which then skips onShowGroups below.
        loading.value = false
    }
    // On masque les groupes, y compris en cas d'erreur.
    onShowGroups(false)
}
