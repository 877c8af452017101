/*
 * Suspends while animating the left scroll state back to offset 0, so callers must run it inside a
 * coroutine.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.CoroutineScope

// Revient tout en haut.
internal class ResetLeftScroll(private val leftScroll: ScrollState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        leftScroll.animateScrollTo(0)
    }
}
