/*
 * Holds a vehicle's label, fiscal power and activity dates.
 */
package fr.renteto.domain

import java.time.LocalDate

data class Vehicle(
    val id: String,
    val label: String,
    val fiscalPower: Int,
    val activeFrom: LocalDate,
    val activeUntil: LocalDate? = null,
)
