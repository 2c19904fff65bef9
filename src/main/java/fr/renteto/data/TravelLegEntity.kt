/*
 * Room row for one leg of a travel day, linked to its day by travelDayId, holding both calculated
 * and declared kilometers plus an optional adjustmentReason.
 */
package fr.renteto.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "travel_legs")
data class TravelLegEntity(
    @PrimaryKey val id: String,
    val travelDayId: String,
    val position: Int,
    val clientId: String?,
    val employerId: String?,
    val departure: String,
    val departureAddress: String,
    val destination: String,
    val destinationAddress: String,
    val reason: String,
    val calculatedKilometers: Double,
    val declaredKilometers: Double,
    val adjustmentReason: String?,
    val visitOccurrenceId: String? = null,
    val visitTime: String? = null,
    val visitDurationMinutes: Int? = null,
    val viaHomeBefore: Boolean = false,
)
