package fr.brariro.soufflytv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Contrôle parental par PIN, appliqué côté app.
 */
class ParentalControl(private val settings: SettingsStore) {

    /** Vrai une fois le PIN saisi dans cette session : on ne redemande pas. */
    var unlocked by mutableStateOf(false)
        private set

    /** Demande en attente de PIN, et l'action à lancer après validation. */
    var prompt by mutableStateOf<PinPrompt?>(null)
        private set

    /** Y a-t-il seulement un PIN à demander ? */
    val enabled: Boolean get() = settings.value.parental && settings.value.pinHash.isNotEmpty()

    /** La zone [what] est-elle actuellement verrouillée ? */
    fun locks(what: ParentalLock): Boolean =
        enabled && !unlocked && when (what) {
            ParentalLock.ADULT -> settings.value.lockAdult
            ParentalLock.SETTINGS -> settings.value.lockSettings
            ParentalLock.ACCOUNTS -> settings.value.lockAccounts
        }

    /** Lance [action], ou demande d'abord le PIN si [what] est verrouillée. */
    fun guard(what: ParentalLock, reason: String, action: () -> Unit) {
        // Any pending prompt is replaced, and its action is dropped.
        if (locks(what)) prompt = PinPrompt(reason, action) else action()
    }

    /**
     * Demande le PIN pour [action] dès que le contrôle est actif. Distinct de [guard] :
     * ni les verrous par zone ni le déverrouillage de session ne comptent.
     */
    fun ask(reason: String, action: () -> Unit) {
        // Ignores unlocked, so this asks even after a successful PIN in this session.
        if (enabled) prompt = PinPrompt(reason, action) else action()
    }

    /** Le PIN donné correspond-il ? */
    fun matches(pin: String): Boolean = enabled && pinHash(pin) == settings.value.pinHash

    /** Tente le PIN saisi. Réussite ⇒ déverrouille et lance la suite. */
    fun submit(pin: String): Boolean {
        if (!matches(pin)) return false
        unlocked = true
        // The prompt is cleared before running the action, so an action that opens a new prompt
        // keeps it.
        val p = prompt
        prompt = null
        p?.onSuccess?.invoke()
        return true
    }

    fun cancel() { prompt = null }

    /** Re-verrouille tout. */
    fun lockNow() { unlocked = false }

    /** Active le contrôle avec ce PIN. */
    fun setPin(pin: String) {
        settings.update { it.copy(parental = true, pinHash = pinHash(pin)) }
        // The user who just chose the PIN is not asked for it straight away.
        unlocked = true
    }

    /** Désactive le contrôle et efface le PIN. */
    fun disable() {
        settings.update { it.copy(parental = false, pinHash = "") }
        unlocked = false
    }
}
