package fr.brariro.soufflytv.player

import android.app.Activity
import android.view.Display
import fr.brariro.soufflytv.data.DisplayModeInfo
import fr.brariro.soufflytv.data.chooseDisplayMode
import java.lang.ref.WeakReference

/**
 * Fréquence d'image automatique : passe l'écran dans le mode (même résolution) dont la fréquence
 * suit celle de la vidéo ([chooseDisplayMode]), et rétablit le mode d'origine à la sortie.
 */
object FrameRateSwitcher {
    private var changed: Pair<WeakReference<Activity>, Int>? = null

    private fun Display.Mode.info() = DisplayModeInfo(modeId, physicalWidth, physicalHeight, refreshRate)

    @Suppress("DEPRECATION")
    fun apply(activity: Activity, fps: Float) {
        val display = activity.windowManager.defaultDisplay
        val target = chooseDisplayMode(fps, display.mode.info(), display.supportedModes.map { it.info() }) ?: return
        val window = activity.window
        // Only the first change remembers the original mode.
        if (changed == null) changed = WeakReference(activity) to window.attributes.preferredDisplayModeId
        window.attributes = window.attributes.apply { preferredDisplayModeId = target.id }
    }

    fun restore() {
        val (activity, original) = changed ?: return
        changed = null
        activity.get()?.window?.let { window -> window.attributes = window.attributes.apply { preferredDisplayModeId = original } }
    }
}
