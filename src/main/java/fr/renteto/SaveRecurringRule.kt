/*
 * Saves the rule as an entity; success hides the dialog and sets date from the rule's schedule,
 * and failure sets error with a fallback text.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.CarnetRepository
import fr.renteto.data.entity
import fr.renteto.domain.VisitRule
import fr.renteto.domain.nextVisit
import fr.renteto.domain.visitsOnDate

internal suspend fun saveRecurringRule(
    repository: CarnetRepository,
    rule: VisitRule,
    showDialog: MutableState<Boolean>,
    date: MutableState<String?>,
    error: MutableState<String?>,
) {
    runCatching { repository.save(rule.entity()) }
        .onSuccess {
            showDialog.value = false
            // Uses startDate when that day has visits, else the date nextVisit finds from midnight
            // of startDate, and startDate again if nextVisit returns null.
            date.value = if (visitsOnDate(rule, rule.startDate).isNotEmpty()) rule.startDate else nextVisit(rule, "${rule.startDate}T00:00")?.date ?: rule.startDate
        }
        .onFailure { error.value = it.message ?: "Enregistrement impossible." }
}
