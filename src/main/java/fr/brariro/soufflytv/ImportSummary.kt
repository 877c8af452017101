/*
 * Counts of added and updated items; full defaults to false.
 */
package fr.brariro.soufflytv

data class ImportSummary(val added: Int, val updated: Int, val full: Boolean = false)
