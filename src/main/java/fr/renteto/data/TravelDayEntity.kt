/*
 * Holds one day's trip for an employer and vehicle, with both calculated and declared kilometres,
 * an optional adjustment reason, and tolls and parking in cents.
 */
package fr.renteto.data

data class TravelDayEntity(
    val id: String,
    val date: String,
    val employerId: String,
    val vehicleId: String,
    val departure: String,
    val departureAddress: String,
    val destination: String,
    val destinationAddress: String,
    val reason: String,
    val calculatedKilometers: Double,
    val declaredKilometers: Double,
    val adjustmentReason: String?,
    val tollsInCents: Long,
    val parkingInCents: Long,
    val closed: Boolean,
    val version: Int,
    val createdAt: String,
)
