package fr.brariro.soufflytv.ui

// Sélectionne le jour Replay `label` dans le modèle.
internal class ReplayDaySelect(
    private val model: BrowserModel,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // Stores the label text itself as the selected day.
        model.replayDay = label
    }
}
