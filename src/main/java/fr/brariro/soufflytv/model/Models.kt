/*
 * Marks a channel as replay content whenever its replayStart is set.
 */
package fr.brariro.soufflytv.model

val Channel.isReplay: Boolean get() = replayStart != null
