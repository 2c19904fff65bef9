/*
 * Stores a recurring visit rule as flat fields and converts it to and from the domain VisitRule in
 * both directions.
 */
package fr.renteto.data

import fr.renteto.domain.VisitRule

data class RecurringVisitEntity(
    val id: String,
    val clientId: String,
    val vehicleId: String,
    val startDate: String,
    val endDate: String?,
    val frequency: String,
    val interval: Int,
    val weekdays: String,
    val times: String,
    val durationMinutes: Int,
    val excluded: String = "",
    val stoppedFrom: String? = null,
) {
    /**
     * Arguments are passed by position, so their order must match VisitRule's constructor, where
     * swapped neighbouring Strings would still compile.
     */
    fun rule(): VisitRule = VisitRule(
        id, clientId, vehicleId, startDate, endDate, frequency, interval, weekdays, times,
        durationMinutes, excluded, stoppedFrom,
    )
}

/**
 * The inverse of rule(): it copies each VisitRule property back in the same order.
 */
fun VisitRule.entity() = RecurringVisitEntity(
    id, clientId, vehicleId, startDate, endDate, frequency, interval, weekdays, times,
    durationMinutes, excluded, stoppedFrom,
)
