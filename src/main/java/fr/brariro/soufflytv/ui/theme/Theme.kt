package fr.brariro.soufflytv.ui.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.FocusColor
import kotlin.math.abs

// ---------------------------------------------------------------------------
// Typography
// ---------------------------------------------------------------------------

/** Monospace pour labels techniques. */
val monoLabel = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    letterSpacing = 1.sp,
)

// ---------------------------------------------------------------------------
// Color scheme
// ---------------------------------------------------------------------------
private val CyanogenScheme = darkColorScheme(
    primary = Cm.cyan,
    onPrimary = Cm.onCyan,
    primaryContainer = Cm.cyanDeep,
    onPrimaryContainer = Cm.text,
    secondary = Cm.cyanDeep,
    onSecondary = Cm.text,
    tertiary = Cm.cyan,
    background = Cm.background,
    onBackground = Cm.text,
    surface = Cm.surface,
    onSurface = Cm.text,
    surfaceVariant = Cm.surfaceHigh,
    onSurfaceVariant = Cm.textMuted,
    error = Cm.error,
    onError = Color.Black,
    outline = Cm.outline,
    outlineVariant = Cm.outline,
    // Niveaux de surface Material3
    surfaceContainer = Cm.surface,
    surfaceContainerHigh = Cm.surfaceHigh,
    surfaceContainerHighest = Cm.surfaceHigher,
    surfaceContainerLow = Cm.surface,
    surfaceContainerLowest = Cm.background,
)

/**
 * BringIntoViewSpec minimal : ne défile que si l'élément n'est pas entièrement visible, et alors
 * du plus petit déplacement qui aligne son début ou sa fin sur le conteneur.
 */
private val MinimalBringIntoView = object : BringIntoViewSpec {
    // Only forwards to the default; the annotation matches the deprecated member it overrides.
    @Deprecated("Animation spec customization is no longer supported.")
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = super.scrollAnimationSpec

    // Returns 0 when no scroll is needed, otherwise the signed distance that brings the nearer
    // edge flush with the container.
    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float
    ): Float {
        val trailingEdge = offset + size
        return when {
            // Fully visible, so no scroll.
            offset >= 0 && trailingEdge <= containerSize -> 0f
            // Larger than the container and overlapping both edges, so it already fills the view
            // and no scroll happens.
            offset < 0 && trailingEdge > containerSize -> 0f
            // Picks the smaller move. Example: offset -20, size 100, container 400 gives trailing
            // edge 80; |-20| < |80-400|, so it scrolls -20 to align the start.
            abs(offset) < abs(trailingEdge - containerSize) -> offset
            else -> trailingEdge - containerSize
        }
    }
}

/** Couleur de focus partagée via CompositionLocal. */
val LocalFocusColor = staticCompositionLocalOf { Color(FocusColor.YELLOW.argb) }

/**
 * [focusColor] est fourni via [LocalFocusColor] et sert aussi de couleur au ripple.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SoufflyTheme(
    focusColor: Color = Color(FocusColor.YELLOW.argb),
    /** Échelle globale du texte. */
    textScale: Float = 1f,
    content: @Composable () -> Unit
) {
    // Read outside the provider, so the scale multiplies the ambient value once. Example: system
    // fontScale 1.3 with textScale 1.2 gives 1.56; density is untouched, so dp sizes stay the
    // same.
    val density = LocalDensity.current
    MaterialTheme(
        colorScheme = CyanogenScheme,
        content = {
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = density.density,
                    fontScale = density.fontScale * textScale
                ),
                LocalFocusColor provides focusColor,
                LocalBringIntoViewSpec provides MinimalBringIntoView,
                LocalRippleConfiguration provides RippleConfiguration(
                    color = focusColor,
                    rippleAlpha = RippleAlpha(
                        draggedAlpha = 0.16f, focusedAlpha = 0.42f,
                        hoveredAlpha = 0.10f, pressedAlpha = 0.30f,
                    ),
                ),
            ) { content() }
        }
    )
}
