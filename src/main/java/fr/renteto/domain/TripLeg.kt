/*
 * Describes one professional trip leg, whose declared distance defaults to the calculated one.
 */
package fr.renteto.domain

data class TripLeg(
    val id: String,
    val employerId: String,
    val fromLabel: String,
    val toLabel: String,
    val professionalReason: String,
    val calculatedDistance: Kilometers,
    val declaredDistance: Kilometers = calculatedDistance,
    val adjustmentReason: String? = null,
) {
    /**
     * Any declared distance differing from the calculated one needs a non-blank reason.
     */
    init {
        require(declaredDistance == calculatedDistance || !adjustmentReason.isNullOrBlank()) {
            "Une distance corrigée exige un motif."
        }
    }
}
