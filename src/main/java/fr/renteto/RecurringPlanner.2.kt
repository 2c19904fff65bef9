package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renteto.data.CarnetRepository
import fr.renteto.data.ClientEntity
import fr.renteto.data.RecurringVisitEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.data.vehicleForDate
import fr.renteto.domain.VisitFrequency
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.VisitRule
import fr.renteto.domain.nextVisit
import fr.renteto.domain.visitConflict
import fr.renteto.domain.visitsOnDate
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.launch

@Composable
fun RecurringPlanner(
    repository: CarnetRepository,
    clients: List<ClientEntity>,
    vehicles: List<VehicleEntity>,
    rules: List<RecurringVisitEntity>,
    days: List<TravelDayEntity>,
    legs: List<TravelLegEntity>,
    onPrepare: (List<VisitOccurrence>) -> Unit
) {
    val scope = rememberCoroutineScope()
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var creating by remember { mutableStateOf(false) }
    var editingRule by remember { mutableStateOf<VisitRule?>(null) }
    var stopping by remember { mutableStateOf<RecurringVisitEntity?>(null) }
    var occurrenceDetail by remember { mutableStateOf<VisitOccurrence?>(null) }
    var plannerError by remember { mutableStateOf<String?>(null) }
    var showRules by remember { mutableStateOf(false) }
    // Occurrences already attached to a saved leg are not offered again.
    val occupiedOccurrenceIds = legs.mapNotNull { it.visitOccurrenceId }.toSet()
    // The date is kept as raw text so partial typing is allowed. While it fails to parse, there
    // are no occurrences, both day-step buttons are disabled and preparation is blocked.
    val parsedDate = runCatching { LocalDate.parse(date) }
    val occurrences = if (parsedDate.isSuccess) {
        rules.flatMap { it.rule().visitsOnDate(date) }
            .filterNot { it.id in occupiedOccurrenceIds }
            .map { occurrence ->
                val assignedVehicle = vehicleForDate(vehicles, date)?.id ?: occurrence.rule.vehicleId
                occurrence.copy(rule = occurrence.rule.copy(vehicleId = assignedVehicle))
            }
            .sortedWith(compareBy({ it.time }, { it.id }))
    } else {
        emptyList()
    }
    // The conflict check runs on the final filtered and sorted list, so already occupied
    // occurrences take no part in it. A non-null result disables "Préparer les passages".
    val conflict = visitConflict(occurrences)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("Déplacements planifiés", fontWeight = FontWeight.Bold)
            LabeledIconButton(
                label = "Planifier un déplacement",
                icon = Icons.Default.Add,
                enabled = clients.any { it.active } && vehicles.any { it.active },
                onClick = {
                    editingRule = null
                    creating = true
                }
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = { showRules = false }) { Text("Journée à préparer") }
            // The count covers every rule passed in, including stopped ones, since this list is
            // never filtered.
            TextButton(onClick = { showRules = true }) { Text("Planifications enregistrées (${rules.size})") }
        }
        if (!showRules) {
            Text("Domicile → clients successifs → domicile. Les kilomètres sont comptés après clôture.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text("Date commune à préparer (AAAA-MM-JJ)") })
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                OutlinedButton(
                    onClick = { date = LocalDate.parse(date).minusDays(1).toString() },
                    enabled = parsedDate.isSuccess
                ) { Text("Jour précédent") }
                OutlinedButton(
                    onClick = { date = LocalDate.parse(date).plusDays(1).toString() },
                    enabled = parsedDate.isSuccess
                ) { Text("Jour suivant") }
            }
            occurrences.forEach { occurrence ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${occurrence.time} · ${clients.firstOrNull { it.id == occurrence.rule.clientId }?.name.orEmpty()}", fontWeight = FontWeight.Bold)
                        Row {
                            LabeledIconButton("Modifier la planification", Icons.Default.Edit) {
                                editingRule = occurrence.rule
                                creating = true
                            }
                            LabeledIconButton("Retirer ce passage", Icons.Default.Close) { occurrenceDetail = occurrence }
                        }
                    }
                }
            }
            if (occurrences.isEmpty()) Text("Aucun passage à préparer à cette date.", style = MaterialTheme.typography.bodySmall)
            conflict?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // This compares the date as a string, so it only matches days stored in the same ISO
            // form that LocalDate.toString produces.
            if (occurrences.isNotEmpty() && days.any { it.date == date }) {
                Text("Les passages seront ajoutés à la tournée existante en modification. Vérifiez l’ordre et les distances.")
            }
            OutlinedButton(onClick = { onPrepare(occurrences) }, enabled = occurrences.isNotEmpty() && conflict == null) {
                Text("Préparer les passages")
            }
        } else {
            Text("Les modifications concernent les passages à préparer. Les tournées enregistrées sont conservées.")
            if (rules.isEmpty()) Text("Aucune planification enregistrée.")
            rules.forEach { entity ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(clients.firstOrNull { it.id == entity.clientId }?.name.orEmpty(), fontWeight = FontWeight.Bold)
                        // The stored frequency must be the exact name of a VisitFrequency
                        // constant, because valueOf throws for any other value.
                        Text("${VisitFrequency.valueOf(entity.frequency).label} · intervalle ${entity.interval} · ${entity.times} · ${entity.durationMinutes} min")
                        Text("Depuis le ${entity.startDate} · ${entity.endDate ?: "sans date de fin"} · jours ${entity.weekdays}")
                        Text(vehicles.firstOrNull { it.id == entity.vehicleId }?.label.orEmpty())
                        // stoppedFrom holds a LocalDateTime string, and the 'T' separator is
                        // swapped for a space only for display.
                        entity.stoppedFrom?.let { Text("Arrêt à partir du ${it.replace('T', ' ')}") }
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            LabeledIconButton("Modifier la planification", Icons.Default.Edit) {
                                editingRule = entity.rule()
                                creating = true
                            }
                            LabeledIconButton("Supprimer la planification", Icons.Default.Delete, destructive = true) { stopping = entity }
                        }
                    }
                }
            }
        }
    }
    // Deleting a rule never removes it. It saves a copy with stoppedFrom set, so stored visits and
    // tours remain. If saving fails, the dialog stays open and the error dialog appears over it.
    stopping?.let { rule ->
        AlertDialog(onDismissRequest = { stopping = null },
            confirmButton = {
                LabeledIconButton("Confirmer la suppression", Icons.Default.Delete, destructive = true) {
                    scope.launch {
                        runCatching {
                            // The stop time is taken when the user confirms, not when the dialog
                            // opens.
                            val stoppingAt = LocalDateTime.now().toString()
                            val updated = rule.copy(stoppedFrom = stoppingAt)
                            repository.saveRecurringVisit(updated)
                        }.onSuccess {
                            stopping = null
                        }.onFailure {
                            plannerError = "Erreur lors de l'arrêt des nouveaux passages. Réessayez."
                        }
                    }
                }
            },
            dismissButton = { LabeledIconButton("Annuler", Icons.Default.Close) { stopping = null } },
            title = { Text("Arrêter les nouveaux déplacements ?") },
            text = { Text("Les passages et tournées déjà enregistrés resteront stockés et affichés.") })
    }
    if (creating) {
        // A null editingRule makes the dialog create a new rule. The current date text is passed
        // through even if it does not parse. The dialog only closes after the save succeeds.
        VisitRuleDialog(clients.filter { it.active }, vehicles.filter { it.active }, date, editingRule, { creating = false }) { saved ->
            scope.launch {
                runCatching { repository.saveRecurringVisit(saved.entity()) }
                    .onSuccess { creating = false }
                    .onFailure { plannerError = "Erreur lors de l'enregistrement de la planification. Réessayez." }
            }
        }
    }
    occurrenceDetail?.let { occurrence ->
        AlertDialog(onDismissRequest = { occurrenceDetail = null },
            confirmButton = { LabeledIconButton("Annuler", Icons.Default.Close) { occurrenceDetail = null } },
            title = { Text("Retirer ce passage ?") },
            text = {
                Column {
                    Text("${occurrence.date} · ${occurrence.time} · ${clients.firstOrNull { it.id == occurrence.rule.clientId }?.name}")
                    Text("Les tournées déjà enregistrées sont conservées.")
                    TextButton(onClick = {
                        scope.launch {
                            runCatching { repository.skipVisitOccurrence(occurrence) }
                                .onSuccess { occurrenceDetail = null }
                                .onFailure { plannerError = "Erreur lors du retrait du passage. Réessayez." }
                        }
                    }) { Text("Retirer ce passage") }
                    // The "stop from here" option is shown only when nextVisit finds a visit for
                    // this occurrence's key. Otherwise, removing the single visit is the only
                    // choice.
                    if (nextVisit(occurrence.rule, occurrence.key) != null) {
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { repository.stopRecurringVisitFrom(occurrence) }
                                    .onSuccess { occurrenceDetail = null }
                                    .onFailure { plannerError = "Erreur lors de l'arrêt des passages suivants. Réessayez." }
                            }
                        }) { Text("Arrêter à partir de ce passage") }
                    }
                }
            })
    }
    // Only one error message is held at a time, so a later failure replaces an earlier one. The
    // action that failed keeps its own dialog open so it can be retried.
    plannerError?.let { message ->
        AlertDialog(onDismissRequest = { plannerError = null }, confirmButton = {
            LabeledIconButton("Compris", Icons.Default.Check) { plannerError = null }
        }, title = { Text("Action impossible") }, text = { Text(message) })
    }
}
