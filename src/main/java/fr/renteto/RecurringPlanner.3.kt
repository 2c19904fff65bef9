package fr.renteto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renteto.data.CarnetRepository
import fr.renteto.data.ClientEntity
import fr.renteto.data.RecurringVisitEntity
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.VisitRule
import kotlinx.coroutines.launch

// Accessors for the planner screen's remembered states.
private fun textRead(state: MutableState<String>): String = state.value

private fun showRuleDialogRead(state: MutableState<Boolean>): Boolean = state.value

internal fun showRuleDialogWrite(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun otherTextRead(state: MutableState<String>): String = state.value

private fun flagRead(state: MutableState<Boolean>): Boolean = state.value

private fun flagWrite(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun entityRead(state: MutableState<RecurringVisitEntity?>): RecurringVisitEntity? = state.value
private fun ruleRead(state: MutableState<VisitRule?>): VisitRule? = state.value

private fun occurrenceRead(state: MutableState<VisitOccurrence?>): VisitOccurrence? = state.value

@Composable
private fun ColumnScope.occurrenceCardContent(
    occurrence: VisitOccurrence,
    clients: List<ClientEntity>,
    editRule: MutableState<VisitRule?>,
    showRuleDialog: MutableState<Boolean>,
    deleteOccurrence: MutableState<VisitOccurrence?>,
) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
        // An occurrence whose client id matches no client shows an empty name.
        Column(Modifier.weight(1f)) { val client = clients.firstOrNull { it.id == occurrence.rule.clientId }
            Text(client?.name.orEmpty(), fontWeight = FontWeight.Bold)
            Text("${occurrence.time}–${occurrence.endTime} · ${occurrence.rule.durationMinutes} min")
        }
        // The rule is set before the dialog flag so that the dialog opens with this rule.
        LabeledIconButton("Modifier la planification", Icons.Default.Edit) { editRule.value = occurrence.rule; showRuleDialog.value = true }
        // Only records the target; nothing is deleted here.
        LabeledIconButton("Supprimer ce passage", Icons.Default.Delete, currentColor = true) { deleteOccurrence.value = occurrence }
    }
}

private fun onRuleAction(repository: CarnetRepository, scope: kotlinx.coroutines.CoroutineScope, rule: VisitRule, createVisitForDate: MutableState<Boolean>, editRule: MutableState<VisitRule?>, showRuleDialog: MutableState<Boolean>) {
    // A day's visits are generated only for a new rule (id 0) when the flag is set, and only up to
    // its start date. The dialog closes only after the save, and the edited rule is cleared only
    // when an existing one changed.
    scope.launch { repository.saveVisitRule(rule); if (rule.id == 0L && createVisitForDate.value) repository.generateRecurringVisits(untilDate = rule.startDate); showRuleDialog.value = false; if (rule.id != 0L) editRule.value = null }
}

private fun onRuleOccurrenceOne(repository: CarnetRepository, scope: kotlinx.coroutines.CoroutineScope, target: VisitOccurrence, removeVisitPermanently: MutableState<Boolean>, deleteOccurrence: MutableState<VisitOccurrence?>) {
    // The removal flag is read when the coroutine body runs. The pending occurrence is cleared at
    // once, before the deletion finishes.
    scope.launch { repository.deleteVisitOccurrence(target, removeVisitPermanently.value) }
    deleteOccurrence.value = null
}

private fun onRuleOccurrence(repository: CarnetRepository, scope: kotlinx.coroutines.CoroutineScope, target: VisitOccurrence, removeVisitPermanently: MutableState<Boolean>, deleteOccurrence: MutableState<VisitOccurrence?>) {
    scope.launch { repository.deleteVisitOccurrence(target, removeVisitPermanently.value) }
    deleteOccurrence.value = null
}

private fun onEntityActionTwo(repository: CarnetRepository, scope: kotlinx.coroutines.CoroutineScope, entity: RecurringVisitEntity, removeRecurring: MutableState<RecurringVisitEntity?>, edit: MutableState<RecurringVisitEntity?>) {
    // Future visits of this series are always deleted with it. Both states are cleared only once
    // the deletion has completed.
    scope.launch { repository.deleteRecurringVisit(entity = entity, deleteFutureVisits = true)
        removeRecurring.value = null
        edit.value = null }
}

/**
 * Only marks the series for removal; nothing is deleted here.
 */
private fun onEntity(entity: RecurringVisitEntity, removeRecurring: MutableState<RecurringVisitEntity?>) {
    removeRecurring.value = entity
}
