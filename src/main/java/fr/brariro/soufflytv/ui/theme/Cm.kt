package fr.brariro.soufflytv.ui.theme

import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Palette Cyanogen — design tokens
// ---------------------------------------------------------------------------
object Cm {
    // Surfaces (4 niveaux de profondeur)
    val background = Color(0xFF05080A)      // canvas (presque noir)
    /**
     * Each level is slightly lighter than the one before, from Background up to SurfaceHigher.
     */
    val surface = Color(0xFF0B1115)  // surface 1
    val surfaceHigh = Color(0xFF111A1F)  // surface 2
    val surfaceHigher = Color(0xFF18242B)  // surface 3
    val outline = Color(0xFF1E323A)  // frontière

    // Accent unique
    val cyan = Color(0xFF00D4EC)
    val cyanDeep = Color(0xFF00838F)  // containers
    /**
     * Same hue as Cyan with alpha 0x26, about 15% opacity.
     */
    val cyanGlow = Color(0x2600D4EC)  // cyan translucide
    val onCyan = Color(0xFF00252A)  // texte lisible sur fond cyan

    // Texte
    val text = Color(0xFFE2F3F6)
    val textMuted = Color(0xFF7D959D)

    // Sémantique
    val error = Color(0xFFFF5C7A)
    val success = Color(0xFF3DDC97)
    val danger = Color(0xFFFF3B30)  // actions destructives (supprimer)
    val magenta = Color(0xFFE040FB)  // état « visible » d'une catégorie, distinct du cyan de focus
    val textFaint = Color(0xFF4F656D)  // texte secondaire discret, encore lisible sur les surfaces
}
