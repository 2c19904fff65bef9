/*
 * Holds one client of an employer, with an address and optional coordinates.
 */
package fr.renteto.data

data class ClientEntity(
    val id: String,
    val employerId: String,
    val name: String,
    val address: String,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val active: Boolean = true,
)
