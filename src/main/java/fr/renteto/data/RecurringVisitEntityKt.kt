@file:JvmName("RecurringVisitEntityKt")

package fr.renteto.data

import fr.renteto.domain.VisitRule

/**
 * This is the inverse of rule() with the same positional order, so a round trip keeps each field.
 */
fun VisitRule.entity() = RecurringVisitEntity(
    id, clientId, vehicleId, startDate, endDate, frequency, interval, weekdays, times,
    durationMinutes, excluded, stoppedFrom,
)
