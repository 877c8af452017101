/*
 * Text size options, each pairing a French display label with a scale factor; NORMAL's 1.0 is the
 * unscaled baseline.
 */
package fr.brariro.soufflytv.data

enum class TextSize(val label: String, val scale: Float) {
    SMALL("Petite", 0.90f),
    NORMAL("Normale", 1.0f),
    LARGE("Grande", 1.15f),
    XLARGE("Très grande", 1.30f),
}
