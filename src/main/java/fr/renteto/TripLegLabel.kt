/*
 * Builds a leg's display label, with a home prefix when viaHomeBefore is set.
 */
package fr.renteto

import fr.renteto.data.TravelLegEntity

internal val TripLegLabel: (TravelLegEntity) -> CharSequence = { leg ->
        buildString {
            if (leg.viaHomeBefore) {
                append("Domicile → ")
            }
            append(leg.destination)
        }
    }
