/*
 * Value record for a mileage scale: its income year, an optional publication year and a
 * provisional flag.
 */
package fr.renteto.domain

data class MileageScale(
    val incomeYear: Int,
    val publicationYear: Int?,
    val provisional: Boolean,
)
