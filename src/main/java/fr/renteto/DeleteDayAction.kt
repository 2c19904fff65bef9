package fr.renteto

import fr.renteto.data.TravelDayEntity

/**
 * Only marks the day as pending deletion; nothing is removed here.
 */
internal class TripsDeleteDayAction(
    private val day: TravelDayEntity,
    private val deletingDay: androidx.compose.runtime.MutableState<TravelDayEntity?>,
) : () -> Unit {
    override fun invoke() {
        deletingDay.value = day
    }
}
