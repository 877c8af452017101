package fr.brariro.soufflytv.ui

/** Loads the provider's cached EPG. */
internal suspend fun BrowserModel.cachedEpgLoaded(): Boolean = provider.loadCachedEpg()
