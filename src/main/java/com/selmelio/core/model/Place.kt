/*
 * Holds a coordinate with a city label, giving a coarsened copy and a haversine distance to
 * another place, both passed through swiftRounded.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlin.math.pow

/** A location with its city label. */
@Serializable
data class Place(val lat: Double, val lon: Double, val city: String) {
    /**
     * Round-to-one-decimal, then cap the label at 48 characters.
     */
    val rounded: Place
        get() = Place(swiftRounded(lat * 10) / 10, swiftRounded(lon * 10) / 10, city.take(48))

    /** Haversine distance in kilometres, rounded with [swiftRounded]. */
    fun distanceKm(other: Place): Double {
        fun rad(d: Double) = d * kotlin.math.PI / 180
        val dLat = rad(other.lat - lat)
        val dLon = rad(other.lon - lon)
        // a is the haversine term: sin² of half each delta, longitude weighted by both latitudes'
        // cosines.
        val a = kotlin.math.sin(dLat / 2).pow(2) +
            kotlin.math.cos(rad(lat)) * kotlin.math.cos(rad(other.lat)) *
            kotlin.math.sin(dLon / 2).pow(2)
        // 12,742 is twice a 6,371 km Earth radius.
        return swiftRounded(12_742.0 * kotlin.math.asin(kotlin.math.sqrt(a)))
    }
}
