/*
 * An employer with an activity start date; activeUntil defaults to null.
 */
package fr.renteto.domain

import java.time.LocalDate

data class Employer(
    val id: String,
    val name: String,
    val activeFrom: LocalDate,
    val activeUntil: LocalDate? = null,
)
