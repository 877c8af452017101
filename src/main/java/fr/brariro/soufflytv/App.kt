/*
 * Builds the root composable: it wraps the app in the theme, a full-size surface and a dialog
 * host, then shows one screen chosen from state.screen. The current settings set the theme's focus
 * colour and text scale. The same state.dialogs object is handed to screens through
 * LocalDialogHost and is drawn by DialogLayer, so the two stay linked. Overlays are drawn after
 * the screen, on top of it.
 */
package fr.brariro.soufflytv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.serviceLoaderEnabled
import fr.brariro.soufflytv.data.createHttpClient
import fr.brariro.soufflytv.ui.AddSourceScreen
import fr.brariro.soufflytv.ui.BrowserScreen
import fr.brariro.soufflytv.ui.DialogLayer
import fr.brariro.soufflytv.ui.LocalDialogHost
import fr.brariro.soufflytv.ui.ManageCategoriesScreen
import fr.brariro.soufflytv.ui.MovieScreen
import fr.brariro.soufflytv.ui.ParentalPromptHost
import fr.brariro.soufflytv.ui.PlayerScreen
import fr.brariro.soufflytv.ui.ReminderBanner
import fr.brariro.soufflytv.ui.SeriesScreen
import fr.brariro.soufflytv.ui.SettingsScreen
import fr.brariro.soufflytv.ui.SourcesScreen
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.SoufflyTheme

/**
 * The whole UI. The singleton Coil image loader (network artwork) is installed here;
 * everything else is driven by [AppState].
 */
@Composable
fun App(state: AppState) {
    // Service-loader discovery is turned off, so the Ktor fetcher registered for Uri inputs is the
    // only added network fetcher. Its HTTP client comes from createHttpClient through the lambda.
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context)
            .serviceLoaderEnabled(false)
            .components { add(KtorNetworkFetcherFactory(httpClient = { createHttpClient() }), Uri::class) }
            .build()
    }

    // The focus colour and text scale are read from the current settings value each time this
    // composes.
    SoufflyTheme(
        focusColor = Color(state.settings.value.focusColor.argb),
        textScale = state.settings.value.textSize.scale,
    ) {
        Surface(Modifier.fillMaxSize(), color = Cm.background) {
            // Any screen below can reach the same dialog host that DialogLayer renders.
            CompositionLocalProvider(LocalDialogHost provides state.dialogs) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The player fills the whole window. Every other screen is padded inside the
                    // safe-drawing insets.
                    when (val s = state.screen) {
                        is Screen.Player -> PlayerScreen(state, s)
                        else -> Box(
                            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // This inner when has to cover every Screen case, so Player gets an
                            // empty branch even though the outer when already handles it.
                            when (s) {
                                is Screen.Player -> {}
                                Screen.Sources -> SourcesScreen(state)
                                is Screen.AddSource -> AddSourceScreen(state, s.editing)
                                Screen.Settings -> SettingsScreen(state)
                                is Screen.Browse -> BrowserScreen(state, s.source)
                                is Screen.Series -> SeriesScreen(state, s.source, s.series)
                                is Screen.Movie -> MovieScreen(state, s.source, s.channels, s.index)
                                is Screen.ManageCategories -> ManageCategoriesScreen(state, s.source, s.section)
                            }
                        }
                    }
                    // These come after the screen in the same Box, so the banner, parental prompt
                    // and dialogs stack above it in that order, over the player too.
                    ReminderBanner(state)
                    ParentalPromptHost(state)
                    DialogLayer(state.dialogs)
                }
            }
        }
    }
}
