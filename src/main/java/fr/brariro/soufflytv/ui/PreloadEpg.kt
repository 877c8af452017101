package fr.brariro.soufflytv.ui

/** Lets the provider preload the EPG. */
internal suspend fun BrowserModel.preloadEpg() {
    // Suspends until the provider finishes; callers learn nothing beyond completion.
    provider.preloadEpg()
}
