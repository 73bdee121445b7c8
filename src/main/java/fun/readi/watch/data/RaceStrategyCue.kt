package `fun`.readi.watch.data

import java.util.Locale
import kotlin.math.max

/**
 * Race strategy cues, spoken ahead of each zone.
 *
 * The timing is kept in pure top-level functions; the caller owns the live state
 * and the speech.
 */

/**
 * Default distance lead before a zone at which the cue is spoken so the user can prepare.
 */
const val DEFAULT_ZONE_LEAD_DISTANCE_METERS = 100

/**
 * Key grouping items by distance, rounded to one decimal km.
 */
private fun zoneKey(distanceKm: Double): String =
    String.format(Locale.US, "%.1f", distanceKm)

/**
 * Group race nutrition items by effective distance (km) into ordered zones.
 * Items sharing a distance speak together.
 */
fun groupRaceStrategyZones(items: List<RaceStrategyItemCache>): List<RaceStrategyCueZone> =
    items
        .groupBy { zoneKey(it.distanceKm) }
        .map { (key, zoneItems) -> RaceStrategyCueZone(key, zoneItems.first().distanceKm, zoneItems) }
        .sortedBy { it.distanceKm }

/**
 * Distance (m) at which the zone's cue becomes due: the zone's absolute distance
 * minus the lead. Clamped at 0 so zones near the start still speak once.
 */
private fun triggerMeters(distanceKm: Double, leadDistanceMeters: Int): Double =
    max(0.0, distanceKm * 1000.0 - leadDistanceMeters)

/**
 * Zones whose cue is due now and has not yet been spoken. Pure.
 */
fun crossedUnspokenZones(
    zones: List<RaceStrategyCueZone>,
    distanceMeters: Double,
    leadDistanceMeters: Int,
    spoken: Set<String>
): List<RaceStrategyCueZone> =
    zones.filter { it.key !in spoken && triggerMeters(it.distanceKm, leadDistanceMeters) <= distanceMeters }

/**
 * Zones whose cue trigger already lies behind the current distance. Pure.
 */
fun zonesToPrime(
    zones: List<RaceStrategyCueZone>,
    distanceMeters: Double,
    leadDistanceMeters: Int
): List<RaceStrategyCueZone> =
    zones.filter { triggerMeters(it.distanceKm, leadDistanceMeters) < distanceMeters }

/**
 * Unknown item types fall back to the generic food phrase, so a cue is always spoken.
 */
private fun itemPhrase(itemType: String, pt: Boolean): String = if (pt) {
    when (itemType) {
        "CAFFEINE_GEL" -> "um gel com cafeína"
        "GEL" -> "um gel"
        "FOOD" -> "comida"
        "SALT" -> "uma cápsula de sal"
        "FRUIT" -> "fruta"
        "WATER" -> "água"
        "ISOTONIC" -> "isotônico"
        else -> "comida"
    }
} else {
    when (itemType) {
        "CAFFEINE_GEL" -> "a caffeine gel"
        "GEL" -> "a gel"
        "FOOD" -> "some food"
        "SALT" -> "a salt tab"
        "FRUIT" -> "some fruit"
        "WATER" -> "water"
        "ISOTONIC" -> "an isotonic drink"
        else -> "some food"
    }
}

/**
 * Joins phrases without a serial comma, e.g. ["a gel", "water", "a salt tab"] gives "a gel, water
 * and a salt tab".
 */
private fun joinNaturally(phrases: List<String>, pt: Boolean): String {
    val conj = if (pt) " e " else " and "
    return when (phrases.size) {
        // An empty list yields an empty string.
        0 -> ""
        1 -> phrases[0]
        2 -> "${phrases[0]}$conj${phrases[1]}"
        else -> "${phrases.dropLast(1).joinToString(", ")}$conj${phrases.last()}"
    }
}

/**
 * Compose a short spoken cue for one zone, in the session locale.
 * "In 100 metres, take a caffeine gel." / "Em 100 metros, pega um gel com cafeína."
 */
fun composeRaceStrategyCue(
    zone: RaceStrategyCueZone,
    leadDistanceMeters: Int,
    locale: String
): String {
    // Any locale beginning with "pt", such as "pt-BR" or "PT", selects Portuguese. Every other
    // locale gets English.
    val pt = locale.startsWith("pt", ignoreCase = true)
    // Phrases keep the zone's item order.
    val itemsPhrase = joinNaturally(zone.items.map { itemPhrase(it.itemType, pt) }, pt)
    // The isNotEmpty check is needed because all() is true on an empty list. A null optional
    // counts as required.
    val optional = zone.items.isNotEmpty() && zone.items.all { it.optional == true }
    return if (pt) {
        val tail = if (optional) " Opcional." else ""
        "Em $leadDistanceMeters metros, pega $itemsPhrase.$tail"
    } else {
        val tail = if (optional) " Optional." else ""
        "In $leadDistanceMeters metres, take $itemsPhrase.$tail"
    }
}
