package fr.brariro.soufflytv.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Palette Cyanogen — design tokens
// ---------------------------------------------------------------------------
object Cm {
    // Surfaces (4 niveaux de profondeur)
    val Background = Color(0xFF05080A)      // canvas (presque noir)
    /**
     * Each level is slightly lighter than the one before, from Background up to SurfaceHigher.
     */
    val Surface = Color(0xFF0B1115)  // surface 1
    val SurfaceHigh = Color(0xFF111A1F)  // surface 2
    val SurfaceHigher = Color(0xFF18242B)  // surface 3
    val Outline = Color(0xFF1E323A)  // frontière

    // Accent unique
    val Cyan = Color(0xFF00D4EC)
    val CyanDeep = Color(0xFF00838F)  // containers
    /**
     * Same hue as Cyan with alpha 0x26, about 15% opacity.
     */
    val CyanGlow = Color(0x2600D4EC)  // cyan translucide
    val OnCyan = Color(0xFF00252A)  // texte lisible sur fond cyan

    // Texte
    val Text = Color(0xFFE2F3F6)
    val TextMuted = Color(0xFF7D959D)

    // Sémantique
    val Error = Color(0xFFFF5C7A)
    val Success = Color(0xFF3DDC97)
}
