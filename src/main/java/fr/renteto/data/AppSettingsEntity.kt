/*
 * Holds the stored settings, with the id "main" by default and the home address.
 */
package fr.renteto.data

data class AppSettingsEntity(
    val id: String = "main",
    val homeAddress: String,
)
