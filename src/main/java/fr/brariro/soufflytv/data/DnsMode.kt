/*
 * Lists the app's DNS resolution choices, each with a short label and a longer detail text.
 */
package fr.brariro.soufflytv.data

/**
 * Mode de résolution DNS de l'application.
 */
enum class DnsMode(val label: String, val detail: String) {
    /**
     * Only SYSTEM names no resolver address; it defers to the device's own setting.
     */
    SYSTEM("Appareil", "DNS de la box ou de l'opérateur (réglage du système)"),
    CLOUDFLARE("Cloudflare", "1.1.1.1 — rapide, sans filtrage"),
    QUAD9("Quad9", "9.9.9.9 — bloque en plus les sites malveillants"),
    GOOGLE("Google", "8.8.8.8"),
}
