/*
 * Saves a travel day with its route legs and the visit occurrence ids of its visits, then updates
 * the screen state passed in as MutableState holders. When the repository accepts the day, the
 * dialog closes, the tour view switches to validated, the year callback fires and the editing
 * state is cleared; when it refuses, only the error message is set.
 */
package fr.renteto

import androidx.compose.runtime.MutableState

import fr.renteto.data.CarnetRepository
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity

internal suspend fun saveTrip(
        repo: CarnetRepository,
        route: List<TravelLegEntity>,
        visits: List<TravelLegEntity>,
        day: TravelDayEntity,
        onYearChange: (Int) -> Unit,
        showDialog: MutableState<Boolean>,
        tourView: MutableState<String>,
        editingDay: MutableState<TravelDayEntity?>,
        preparedLegs: MutableState<List<TravelLegEntity>?>,
        saveError: MutableState<String>
) {
        val created = repo.save(
                day,
                route,
                visits.mapNotNull { it.visitOccurrenceId }
        )
        if (created) {
            showDialog.value = false
            tourView.value = "validated"
            // The year is read from the first four characters of the date, so the date must start
            // with four digits or toInt throws.
            onYearChange(day.date.take(4).toInt())
            editingDay.value = null
            preparedLegs.value = null
        } else {
            // On a refused save no other state changes, so the dialog stays open with its draft.
            saveError.value =
                    "Une tournée existe déjà à cette date. Modifiez la tournée existante ou choisissez une autre date."
        }

}
