/*
 * Names the five extra pages: my list, history, search, guide, replay.
 */
package fr.brariro.soufflytv.ui

enum class ExtraPage { MY_LIST, HISTORY, SEARCH, GUIDE, REPLAY }
