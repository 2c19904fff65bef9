/*
 * Separates electric vehicles from every other energy type.
 */
package fr.renteto.domain

enum class VehicleEnergy {
    OTHER, ELECTRIC
}
