package fr.brariro.soufflytv.data

import java.security.MessageDigest

/** Zones que le contrôle parental peut verrouiller. */
enum class ParentalLock { ADULT, SETTINGS, ACCOUNTS }

/** Demande de PIN en attente : [reason] est affichée, [onSuccess] lancée une fois le PIN bon. */
data class PinPrompt(val reason: String, val onSuccess: () -> Unit)

/** Empreinte SHA-256 (hexadécimal) du PIN : seul ce condensé est enregistré dans les réglages. */
fun pinHash(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
