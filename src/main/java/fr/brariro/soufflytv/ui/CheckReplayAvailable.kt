package fr.brariro.soufflytv.ui

/** Asks the provider whether replay is available. */
internal suspend fun BrowserModel.checkReplayAvailable(): Boolean = provider.hasReplay()
