package fr.brariro.soufflytv.ui

// Lambda par défaut : renvoie toujours null.
internal object ReplayProgrammeNoKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to the item's position.
     */
    override fun invoke(item: Any?): Any? = null
}
