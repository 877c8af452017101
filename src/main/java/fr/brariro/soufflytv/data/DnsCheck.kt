package fr.brariro.soufflytv.data

/**
 * Résultat de la vérification du DNS *système* : la réponse du système est comparée
 * à celle d'une résolution sécurisée ; [differs] indique un écart entre les deux.
 */
data class DnsCheck(val host: String, val system: String, val secure: String, val differs: Boolean)
