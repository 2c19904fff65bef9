/*
 * Pairs a displayable address label with its longitude and latitude.
 */
package fr.renteto

data class AddressSuggestion(
    val label: String,
    val longitude: Double,
    val latitude: Double,
)
