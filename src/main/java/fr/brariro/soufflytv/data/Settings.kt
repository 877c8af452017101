package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.BufferMode
import kotlinx.serialization.Serializable

/** Préférences utilisateur pérennes (lecteur, réseau, méta). */
@Serializable
data class Settings(
    // Bibliothèque
    val hideAdult: Boolean = false,
    // Lecteur
    val buffer: BufferMode = BufferMode.NORMAL,
    val aspect: AspectMode = AspectMode.FIT,
    val autoLandscape: Boolean = true,
    val autoPip: Boolean = true,
    // Méta / navigation
    val epgInLists: Boolean = true,
    val autoNextEpisode: Boolean = true,
    val resumeLastChannel: Boolean = false,
    val showResumeRow: Boolean = false,
    val audioDescription: Boolean = false,
    val autoFullscreen: Boolean = false,
    val focusColor: FocusColor = FocusColor.YELLOW,
    val livePreview: Boolean = true,
    // Match frame rate
    val autoFrameRate: Boolean = false,
    // DNS — SYSTEM par défaut
    val dns: DnsMode = DnsMode.SYSTEM,
    // Qualité préférée
    val preferredQuality: String = "",
    // Contrôle parental
    val parental: Boolean = false,
    val pinHash: String = "",
    val lockAdult: Boolean = true,
    val lockSettings: Boolean = true,
    val lockAccounts: Boolean = true,
    // Accessibilité / affichage
    val textSize: TextSize = TextSize.NORMAL,
    // Correction horaire EPG (minutes, signée)
    val epgOffsetMinutes: Int = 0,
    // EPG
    val epgRefreshHours: Int = 6,   // fréquence de rafraîchissement
    val reminderMinutes: Int = 2    // décalage du rappel
)
