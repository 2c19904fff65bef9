/*
 * When invoked, stores the given day as the one the user asked to delete.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.TravelDayEntity

internal class TripsDeleteDayAction(
    private val day: TravelDayEntity,
    private val deletingDay: MutableState<TravelDayEntity?>,
) : () -> Unit {
    override fun invoke() {
        deletingDay.value = day
    }
}
