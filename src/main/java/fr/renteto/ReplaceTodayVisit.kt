/*
 * Sends the occurrence's new time and duration to the repository's replaceSingleVisit; success
 * ends editing, failure sets error.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence

internal suspend fun replaceTodayVisit(
    repository: CarnetRepository,
    occurrence: VisitOccurrence,
    time: MutableState<String>,
    duration: MutableState<String>,
    editing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Duration text that does not parse as an Int, such as "1h", is passed as 0, while "45" is
    // passed as 45.
    runCatching { repository.replaceSingleVisit(occurrence, time.value, duration.value.toIntOrNull() ?: 0) }
        .onSuccess { editing.value = false }
        .onFailure { error.value = it.message ?: "Modification impossible." }
}
