/*
 * Holds a group key and a nullable start; data class equality compares both.
 */
package fr.brariro.soufflytv.ui

data class GuideSelection(val groupKey: String, val start: Long?)
