package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Source
import java.util.concurrent.CancellationException

/** Teste une source et met à jour [test] au fil de l'eau. */
internal suspend fun runSourceTest(state: AppState, source: Source, test: MutableState<TestResult?>) {
    test.value = TestResult.Running
    try {
        val found = state.testSource(source)
        test.value = TestResult.Ok(found)
    } catch (e: CancellationException) {
        // Cancellation must be rethrown so the coroutine actually stops; otherwise the Throwable
        // catch below would report it as a failed test.
        throw e
    } catch (t: Throwable) {
        test.value = TestResult.Failed(t.toUserMessage())
    }
}

/** État du test de connexion (ou de l'import de fichier) du formulaire de source. */
sealed interface TestResult {
    data object Running : TestResult
    data class Ok(val message: String) : TestResult
    data class Failed(val message: String) : TestResult
}
