/*
 * Holds one employer by identifier and name, with an active flag.
 */
package fr.renteto.data

data class EmployerEntity(
    val id: String,
    val name: String,
    val active: Boolean = true,
)
