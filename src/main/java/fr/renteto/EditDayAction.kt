/*
 * When invoked, opens the tour dialog in draft view for an existing day.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity

internal class TripsEditDayAction(
    private val day: TravelDayEntity,
    private val tourView: MutableState<String>,
    private val editingDay: MutableState<TravelDayEntity?>,
    private val preparedLegs: MutableState<List<TravelLegEntity>?>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tourView.value = "draft"
        editingDay.value = day
        // Clearing the prepared legs stops legs left over from an earlier visit preparation from
        // showing up for this day.
        preparedLegs.value = null
        showDialog.value = true
    }
}
