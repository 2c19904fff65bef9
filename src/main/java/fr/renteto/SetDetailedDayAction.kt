/*
 * When invoked, stores the given day as the one to show in detail.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.TravelDayEntity

internal class TripsDetailedDayAction(
    private val day: TravelDayEntity,
    private val detailedDay: MutableState<TravelDayEntity?>,
) : () -> Unit {
    override fun invoke() {
        detailedDay.value = day
    }
}
