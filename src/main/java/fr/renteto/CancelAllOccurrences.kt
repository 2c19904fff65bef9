/*
 * Cancels the occurrence via the repository's cancelVisit with the last argument true; any thrown
 * failure's message goes into error.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence

internal suspend fun cancelAllOccurrences(repository: CarnetRepository, occurrence: VisitOccurrence, error: MutableState<String?>) {
    runCatching { repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, true) }
        .onFailure { error.value = it.message }
}
