package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.data.ParentalControl
import fr.brariro.soufflytv.model.Source

private fun currentText(state: MutableState<String?>): String? = state.value

// Asks for the current code; once accepted, the new-code entry restarts from scratch.
private fun askCurrentCode(
    control: ParentalControl,
    state: MutableState<String?>,
    state1: MutableState<String?>
) {
    control.ask("Code actuel, pour en choisir un nouveau") {
        setText(state, "")
        setText(state1, null)
    }
}

private fun confirmPin(
    firstCode: String,
    control: ParentalControl,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    code: String
) {
    // An empty first code means nothing is stored yet, so this code is kept and the next call
    // checks the repeat against it.
    if (firstCode.length == 0) {
        // 1re saisie : on mémorise et on redemande pour confirmer.
        setText(state, code)
        setText(state1, null)
    } else if (code == firstCode) {
        control.setPin(code)
        // Null ends the new-code entry, while an empty string starts it again.
        setText(state, null)
    } else {
        // On a mismatch, both entries are dropped and entry restarts from an empty first code,
        // with the message in state1.
        setText(state, "")
        setText(state1, "Les deux codes sont différents : recommence")
    }
}

private fun updateIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setDnsChecks(state: MutableState<List<DnsCheck>>, list: List<DnsCheck>) {
    state.value = list
}

private fun sourcesOf(state: State<List<Source>>): List<Source> = state.value

private fun setGuideText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setText(state: MutableState<String?>, s: String?) {
    state.value = s
}
