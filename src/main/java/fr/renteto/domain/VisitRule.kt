/*
 * Holds one recurring visit rule for a client and vehicle as immutable values, defaulting to
 * weekly visits at 09:00 lasting sixty minutes.
 */
package fr.renteto.domain

data class VisitRule(
    val id: String,
    val clientId: String,
    val vehicleId: String,
    val startDate: String,
    val endDate: String? = null,
    val frequency: String = "WEEKLY",
    val interval: Int = 1,
    val weekdays: String = "1",
    val times: String = "09:00",
    val durationMinutes: Int = 60,
    val excluded: String = "",
    val stoppedFrom: String? = null
)
