package fr.brariro.soufflytv.ui

// Lit l'élément à l'index, mais le type de contenu est toujours null.
internal class ReplayProgrammeIndexContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items, even though the value is unused.
        items[index]
        return null
    }
}
