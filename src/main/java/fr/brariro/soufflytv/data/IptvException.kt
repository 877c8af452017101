/*
 * Exception type that carries only a message, with no cause attached.
 */
package fr.brariro.soufflytv.data

class IptvException(message: String) : Exception(message)
