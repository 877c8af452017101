/*
 * Exception subclass whose only data is the message passed to it.
 */
package fr.brariro.soufflytv.data

class BackupException(message: String) : Exception(message)
