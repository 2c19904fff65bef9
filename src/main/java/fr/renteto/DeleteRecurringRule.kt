/*
 * Deletes a recurring visit by id; success clears deletingRule, failure fills error.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.CarnetRepository
import fr.renteto.data.RecurringVisitEntity

internal suspend fun deleteRecurringRule(
    repository: CarnetRepository,
    entity: RecurringVisitEntity,
    deletingRule: MutableState<RecurringVisitEntity?>,
    error: MutableState<String?>,
) {
    runCatching { repository.deleteRecurringVisit(entity.id) }
        .onSuccess { deletingRule.value = null }
        .onFailure { error.value = it.message ?: "Suppression impossible." }
}
