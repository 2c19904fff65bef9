/*
 * Holds a home address with its start date and optional coordinates.
 */
package fr.renteto.data

data class HomeAddressEntity(
    val id: String,
    val effectiveFrom: String,
    val address: String,
    val longitude: Double? = null,
    val latitude: Double? = null,
)
