package fr.renteto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.renteto.data.ClientEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.data.vehicleForDate
import fr.renteto.domain.VisitFrequency
import fr.renteto.domain.VisitRule
import fr.renteto.domain.validateVisitRule
import java.util.UUID

@Composable
private fun RowScope.ClientPicker(clients: List<ClientEntity>, clientIndex: MutableIntState) {
    // getOrNull shows an empty name instead of throwing when the index is out of range.
    val client = clients.getOrNull(clientIndex.intValue)
    Text("Client : ${client?.name ?: ""}")
}

@Composable
private fun RowScope.VehicleApplicableHint(vehicles: List<VehicleEntity>, date: MutableState<String>) {
    // When no vehicle covers the date, the hint shows this before saving fails for the same
    // reason.
    val vehicle = vehicleForDate(vehicles, date.value)
    Text("Véhicule : ${vehicle?.label ?: "Aucun véhicule applicable"}")
}

// Weekdays are stored 1-based while the toggles are indexed from 0.
private fun toggleDay(weekdays: MutableState<Set<Int>>, index: Int, enabled: Boolean) {
    // Toggle index 0 is stored as 1; being a set, re-adding an enabled day changes nothing.
    weekdays.value = if (enabled) weekdays.value + (index + 1) else weekdays.value - (index + 1)
}

@Composable
private fun DialogCancelButton(onDismiss: () -> Unit) {
    LabeledIconButton("Annuler", Icons.Default.Close, onClick = onDismiss)
}

@Composable
private fun DialogSaveButton(
    clients: List<ClientEntity>,
    vehicles: List<VehicleEntity>,
    editing: VisitRule?,
    onSave: (VisitRule) -> Unit,
    passages: MutableState<String>,
    times: MutableState<List<String>>,
    clientIndex: MutableIntState,
    date: MutableState<String>,
    note: MutableState<String>,
    frequency: MutableState<VisitFrequency>,
    interval: MutableState<String>,
    weekdays: MutableState<Set<Int>>,
    occurrences: MutableState<String>,
    formError: MutableState<String>,
) {
    // Saving is disabled without clients or vehicles, since the rule needs a client picked by
    // index and a vehicle for the date.
    LabeledIconButton(
        "Enregistrer la planification",
        Icons.Default.Check,
        enabled = clients.isNotEmpty() && vehicles.isNotEmpty(),
        onClick = {
            runCatching {
                // Anything thrown in this block, including the require, the error and
                // validateVisitRule, lands in formError, and onSave is then never reached.
                val requestedPassages = passages.value.toIntOrNull()
                // The typed count must parse and equal the number of entered times, so a blank or
                // non-numeric count fails here.
                require(requestedPassages != null && requestedPassages == times.value.size) {
                    "De 1 à 24 passages par jour."
                }
                // Editing keeps the existing id so the saved rule replaces it; a new rule gets a
                // random UUID.
                val ruleId = editing?.id ?: UUID.randomUUID().toString()
                // Exclusions and stop date are kept only if they still fall on or after the start date and on a planned time.
                val rule = VisitRule(
                    id = ruleId,
                    clientId = clients[clientIndex.intValue].id,
                    vehicleId = vehicleForDate(vehicles, date.value)?.id
                        ?: error("Aucun véhicule applicable à cette date."),
                    startDate = date.value,
                    planningNote = note.value.takeIf { it.isNotBlank() },
                    frequency = frequency.value.name,
                    interval = interval.value.toIntOrNull() ?: 0,
                    weekdays = weekdays.value.sorted().joinToString(","),
                    times = times.value.sorted().joinToString(","),
                    count = occurrences.value.toIntOrNull() ?: 0,
                    excluded = editing?.excluded.orEmpty().split(',')
                        .filter { it.isNotEmpty() && it.take(10) >= date.value && times.value.contains(it.substringAfter('T')) }
                        .joinToString(","),
                    stoppedFrom = editing?.stoppedFrom?.takeIf { it.take(10) >= date.value && times.value.contains(it.substringAfter('T')) },
                )
                // Unparsable interval and occurrences reach this check as 0.
                validateVisitRule(rule)
                onSave(rule)
            }.onFailure { formError.value = it.message ?: "Date ou horaire invalide." }
        },
    )
}

@Composable
private fun PlannerPicker(
    title: String,
    values: List<String>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Annuler") } },
        title = { Text(title) },
        text = {
            LazyColumn { items(values.size) { index -> TextButton({ onSelect(index) }) { Text(values[index]) } } }
        },
    )
}
