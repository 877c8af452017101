package fr.brariro.soufflytv.data

/**
 * Le nom proposé pour le fichier de sauvegarde, daté (année-mois-jour, en UTC) grâce à
 * [civilFromDays]. `full` désigne la sauvegarde COMPLÈTE ; faux, c'est celle des comptes seuls.
 */
fun backupFileName(epochMillis: Long, full: Boolean = false): String {
    // Division plancher, pour que les dates d'avant 1970 tombent sur le bon jour.
    val (y, mo, d) = civilFromDays(Math.floorDiv(epochMillis, 86_400_000L))
    // For example, epochMillis 0 gives SoufflyTV-comptes-1970-01-01.json.
    return "SoufflyTV-${if (full) "sauvegarde" else "comptes"}-$y-${twoDigits(mo)}-${twoDigits(d)}.json"
}

private fun twoDigits(n: Int) = n.toString().padStart(2, '0')

/**
 * Jours écoulés depuis le 1ᵉʳ janvier 1970 → (année, mois, jour), calendrier grégorien proleptique,
 * par l'algorithme civil_from_days (ères de 400 ans, année comptée à partir de mars).
 */
internal fun civilFromDays(daysSinceEpoch: Long): Triple<Int, Int, Int> {
    // This shifts the origin to 1 March of year 0, so each leap day falls at the end of a counted
    // year.
    val z = daysSinceEpoch + 719_468
    val era = (if (z >= 0) z else z - 146_096) / 146_097   // division plancher (z peut être négatif)
    val doe = z - era * 146_097                            // jour de l'ère, 0..146096
    val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365   // année de l'ère, 0..399
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)      // jour de l'année (mars à 0)
    val mp = (5 * doy + 2) / 153                           // mois, 0=mars … 11=février
    val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
    val m = if (mp < 10) mp + 3 else mp - 9
    // The counted year starts in March, so January and February belong to the following calendar
    // year.
    val year = (y + (if (m <= 2) 1 else 0)).toInt()
    return Triple(year, m.toInt(), d)
}
