/*
 * Records one vehicle's trip legs for a date; a closed day requires a closing instant, and the
 * version must stay positive.
 */
package fr.renteto.domain

import java.time.Instant
import java.time.LocalDate

data class TravelDay(
    val id: String,
    val date: LocalDate,
    val vehicleId: String,
    val legs: List<TripLeg>,
    val status: DayStatus,
    val version: Int = 1,
    val closedAt: Instant? = null,
) {
    init {
        if (status == DayStatus.CLOSED) {
            require(closedAt != null)
        }
        require(version > 0)
    }

    /**
     * Sums declared distances, so corrected legs count their corrected value.
     */
    val totalDistance: Kilometers
        get() = Kilometers(legs.sumOf { it.declaredDistance.value })
}
