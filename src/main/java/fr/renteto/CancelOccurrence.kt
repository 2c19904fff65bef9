/*
 * Same path as cancelAllOccurrences but passes false as cancelVisit's last argument; a failure's
 * message, possibly null, is written to error.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence

internal suspend fun cancelOccurrence(repository: CarnetRepository, occurrence: VisitOccurrence, error: MutableState<String?>) {
    runCatching { repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, false) }
        .onFailure { error.value = it.message }
}
