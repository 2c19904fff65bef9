/*
 * Shows a planner for recurring client visits: for a typed date it expands every saved rule into
 * that day's passages, drops those already tied to a saved leg, and hands the rest to onPrepare.
 * Rules are created or edited in VisitRuleDialog, which checks the form text in a fixed order
 * before building a VisitRule whose times and weekdays are comma-joined strings. Stopping rules,
 * deleting rules and removing passages go through CarnetRepository inside a remembered coroutine
 * scope. The planner's own dialogs stay open while their remembered state is set, close on success
 * and send failures to a shared error alert. Several helpers take MutableState holders instead of
 * values, so they can close a dialog or set an error themselves.
 */
package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import fr.renteto.data.entity
import fr.renteto.data.vehicleForDate
import fr.renteto.domain.VisitFrequency
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.VisitRule
import fr.renteto.domain.nextVisit
import fr.renteto.domain.validateVisitRule
import fr.renteto.domain.visitConflict
import fr.renteto.domain.visitsOnDate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs two repository calls in one runCatching, so a failing backup also skips the cancellation.
 * On success it reports setBusy(false), which TodayVisitActions wires to hiding its delete dialog.
 * On failure it passes the exception message to setError, or a fixed French text when the
 * exception has none, and leaves the busy flag as it was. The false flag is the one the planner
 * also uses for removing a single passage.
 */
internal suspend fun deleteTodayVisit(
    repository: CarnetRepository,
    occurrence: VisitOccurrence,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    // A manual backup is taken before the occurrence is cancelled
    runCatching {
        repository.createManualBackup()
        repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, false)
    }.onSuccess { setBusy(false) }
        .onFailure { setError(it.message ?: "Suppression impossible.") }
}

/**
 * Everything shown is recomputed from the parameters on each recomposition; only the date text,
 * the tab choice, the dialog flags and the error are remembered. The Prepare button passes exactly
 * the occurrence list on screen, with vehicles already reassigned for the date.
 */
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
    // The scope is tied to this composable's time in composition, so coroutines launched from its
    // dialogs are cancelled when the planner leaves composition.
    val scope = rememberCoroutineScope()
    // The date is kept as free text so partial typing is allowed; each use parses it again, and an
    // unparsable value yields no passages and disables the day buttons.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    // The state objects for creating, stopping and plannerError are kept apart from their
    // delegates so they can be handed to saveRecurringRule and deleteRecurringRule.
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    var editingRule by remember { mutableStateOf<VisitRule?>(null) }
    val stoppingState = remember { mutableStateOf<RecurringVisitEntity?>(null) }
    var stopping by stoppingState
    var occurrenceDetail by remember { mutableStateOf<VisitOccurrence?>(null) }
    val plannerErrorState = remember { mutableStateOf<String?>(null) }
    var plannerError by plannerErrorState
    var showRules by remember { mutableStateOf(false) }
    // Occurrences already attached to a saved leg are not offered again.
    val occupiedOccurrenceIds = legs.mapNotNull { it.visitOccurrenceId }.toSet()
    // The date is parsed once per recomposition; its success gates both the occurrence list and
    // the previous/next buttons, which can then parse the text again without failing.
    val parsedDate = runCatching { LocalDate.parse(date) }
    val occurrences = if (parsedDate.isSuccess) {
        // Each saved rule is converted with rule() and expanded by visitsOnDate into the passages
        // that fall on this date text.
        rules.flatMap { visitsOnDate(it.rule(), date) }
            .filterNot { it.id in occupiedOccurrenceIds }
            .map { occurrence ->
                val assignedVehicle = vehicleForDate(vehicles, date)?.id ?: occurrence.rule.vehicleId
                occurrence.copy(rule = occurrence.rule.copy(vehicleId = assignedVehicle))
            }
            .sortedWith(compareBy({ it.time }, { it.id }))
    } else {
        emptyList()
    }
    // A non-null result is a message: it is shown in red and keeps the Prepare button disabled.
    val conflict = visitConflict(occurrences)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("Déplacements planifiés", fontWeight = FontWeight.Bold)
            // Creating a rule needs at least one active client and one active vehicle, which
            // matches the filtered lists the dialog receives.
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
        // The two tabs only switch showRules; the count in the second label comes straight from
        // the size of rules.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = { showRules = false }) { Text("Journée à préparer") }
            TextButton(onClick = { showRules = true }) { Text("Planifications enregistrées (${rules.size})") }
        }
        if (!showRules) {
            Text("Domicile → clients successifs → domicile. Les kilomètres sont comptés après clôture.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text("Date commune à préparer (AAAA-MM-JJ)") })
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Each step parses the current text and writes back ISO text one day earlier or
                // later, which moves the passage list with it.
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
                        // A client missing from the list shows as an empty name rather than
                        // failing.
                        Text("${occurrence.time} · ${clients.firstOrNull { it.id == occurrence.rule.clientId }?.name.orEmpty()}", fontWeight = FontWeight.Bold)
                        Row {
                            // Editing from a passage opens the dialog on the rule that produced
                            // it, which already carries the vehicle assigned for this date.
                            LabeledIconButton("Modifier la planification", Icons.Default.Edit) {
                                editingRule = occurrence.rule
                                creating = true
                            }
                            // Removal is not immediate: storing the passage is what opens the
                            // confirmation dialog further down.
                            LabeledIconButton("Retirer ce passage", Icons.Default.Close) { occurrenceDetail = occurrence }
                        }
                    }
                }
            }
            if (occurrences.isEmpty()) Text("Aucun passage à préparer à cette date.", style = MaterialTheme.typography.bodySmall)
            conflict?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The warning appears only when a tour is already saved for this exact date text.
            if (occurrences.isNotEmpty() && days.any { it.date == date }) {
                Text("Les passages seront ajoutés à la tournée existante en modification. Vérifiez l’ordre et les distances.")
            }
            // Prepare is offered only with at least one passage and no conflict message.
            OutlinedButton(onClick = { onPrepare(occurrences) }, enabled = occurrences.isNotEmpty() && conflict == null) {
                Text("Préparer les passages")
            }
        } else {
            Text("Les modifications concernent les passages à préparer. Les tournées enregistrées sont conservées.")
            if (rules.isEmpty()) Text("Aucune planification enregistrée.")
            // Every saved rule is listed, including stopped ones, whose stop moment is shown with
            // the T separator replaced by a space.
            rules.forEach { entity ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(clients.firstOrNull { it.id == entity.clientId }?.name.orEmpty(), fontWeight = FontWeight.Bold)
                        Text("${VisitFrequency.valueOf(entity.frequency).label} · intervalle ${entity.interval} · ${entity.times} · ${entity.durationMinutes} min")
                        Text("Depuis le ${entity.startDate} · ${entity.endDate ?: "sans date de fin"} · jours ${entity.weekdays}")
                        Text(vehicles.firstOrNull { it.id == entity.vehicleId }?.label.orEmpty())
                        entity.stoppedFrom?.let { Text("Arrêt à partir du ${it.replace('T', ' ')}") }
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            LabeledIconButton("Modifier la planification", Icons.Default.Edit) {
                                // Editing from this list starts from the stored rule, without the
                                // vehicle substitution applied on the other tab.
                                editingRule = entity.rule()
                                creating = true
                            }
                            // Deleting first stores the entity, which opens the stop-or-delete
                            // dialog below.
                            LabeledIconButton("Supprimer la planification", Icons.Default.Delete, destructive = true) { stopping = entity }
                        }
                    }
                }
            }
        }
    }
    // The dialog leads to two outcomes: confirming stops future passages from the current minute,
    // while the text button removes the rule itself.
    stopping?.let { rule ->
        AlertDialog(onDismissRequest = { stopping = null },
            confirmButton = {
                LabeledIconButton("Confirmer la suppression", Icons.Default.Delete, destructive = true) {
                    scope.launch {
                        runCatching {
                            // The stop is taken when the user confirms, not when the dialog opens:
                            // the rule's next passage is cancelled with all that follow it.
                            val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).toString()
                            // If nextVisit returns null, nothing is cancelled, yet the dialog
                            // still closes as a success. The true flag is the one also used by the
                            // "Arrêter à partir de ce passage" button.
                            nextVisit(rule.rule(), now)?.let { repository.cancelVisit(rule.id, it.date, it.time, true) }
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
            text = {
                Column {
                    Text("Les passages et tournées déjà enregistrés resteront stockés et affichés.")
                    // Removes the rule itself, after a backup; saved tours keep their legs.
                    TextButton(onClick = { scope.launch { deleteRecurringRule(repository, rule, stoppingState, plannerErrorState) } }) {
                        Text("Supprimer définitivement la planification")
                    }
                }
            })
    }
    if (creating) {
        // A null editingRule makes the dialog create a new rule. The current date text is passed
        // through even if it does not parse. The dialog only closes after the save succeeds; then
        // the planner shows the rule's first passage date.
        VisitRuleDialog(clients.filter { it.active }, vehicles.filter { it.active }, date, editingRule, { creating = false }) { saved ->
            scope.launch {
                // A fresh holder is made for each save: saveRecurringRule may fill it, and the
                // planner date changes only if it did, once the suspend call has returned.
                val shownDate = mutableStateOf<String?>(null)
                saveRecurringRule(repository, saved, creatingState, shownDate, plannerErrorState)
                shownDate.value?.let { date = it }
            }
        }
    }
    // The dialog shows the passage with its client and offers two exits: remove only this passage,
    // or stop the rule from it.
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
                            // The false flag limits the cancellation to this one date and time;
                            // the dialog closes only if the call succeeds.
                            runCatching { repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, false) }
                                .onSuccess { occurrenceDetail = null }
                                .onFailure { plannerError = "Erreur lors du retrait du passage. Réessayez." }
                        }
                    }) { Text("Retirer ce passage") }
                    // The stop option is offered only when nextVisit, given this occurrence's key,
                    // returns a passage.
                    if (nextVisit(occurrence.rule, occurrence.key) != null) {
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, true) }
                                    .onSuccess { occurrenceDetail = null }
                                    .onFailure { plannerError = "Erreur lors de l'arrêt des passages suivants. Réessayez." }
                            }
                        }) { Text("Arrêter à partir de ce passage") }
                    }
                }
            })
    }
    // One error alert serves every planner action; dismissing it or pressing "Compris" clears it.
    plannerError?.let { message ->
        AlertDialog(onDismissRequest = { plannerError = null }, confirmButton = {
            LabeledIconButton("Compris", Icons.Default.Check) { plannerError = null }
        }, title = { Text("Action impossible") }, text = { Text(message) })
    }
}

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

/**
 * Lays out one passage as client name, time range and duration, with buttons that only write into
 * the state holders: edit stores the rule and raises the dialog flag, and delete stores the
 * passage for confirmation.
 */
@Composable
private fun ColumnScope.occurrenceCardContent(
    occurrence: VisitOccurrence,
    clients: List<ClientEntity>,
    editRule: MutableState<VisitRule?>,
    showRuleDialog: MutableState<Boolean>,
    deleteOccurrence: MutableState<VisitOccurrence?>,
) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
        // Weight 1 lets the text column take the remaining width and leaves the buttons at their
        // natural size.
        Column(Modifier.weight(1f)) { val client = clients.firstOrNull { it.id == occurrence.rule.clientId }
            Text(client?.name.orEmpty(), fontWeight = FontWeight.Bold)
            Text("${occurrence.time}–${occurrence.endTime} · ${occurrence.rule.durationMinutes} min")
        }
        LabeledIconButton("Modifier la planification", Icons.Default.Edit) { editRule.value = occurrence.rule; showRuleDialog.value = true }
        LabeledIconButton("Supprimer ce passage", Icons.Default.Delete, currentColor = true) { deleteOccurrence.value = occurrence }
    }
}

/**
 * rule.entity() converts the rule into its stored form before repository.save receives it.
 */
private fun onRuleAction(repository: CarnetRepository, scope: CoroutineScope, rule: VisitRule, createVisitForDate: MutableState<Boolean>, editRule: MutableState<VisitRule?>, showRuleDialog: MutableState<Boolean>) {
    // Passages are computed from the rule, not stored. The dialog closes only after the save, and
    // the edited rule is then cleared.
    scope.launch { repository.save(rule.entity()); showRuleDialog.value = false; editRule.value = null }
}

/**
 * The occurrence state is cleared at once, without waiting for the launched cancellation to
 * finish.
 */
private fun onRuleOccurrenceOne(repository: CarnetRepository, scope: CoroutineScope, target: VisitOccurrence, removeVisitPermanently: MutableState<Boolean>, deleteOccurrence: MutableState<VisitOccurrence?>) {
    scope.launch { repository.cancelVisit(target.rule.id, target.date, target.time, false) }
    deleteOccurrence.value = null
}

/**
 * It takes the same steps as onRuleOccurrenceOne: a launched single cancellation, then clearing
 * the state at once.
 */
private fun onRuleOccurrence(repository: CarnetRepository, scope: CoroutineScope, target: VisitOccurrence, removeVisitPermanently: MutableState<Boolean>, deleteOccurrence: MutableState<VisitOccurrence?>) {
    scope.launch { repository.cancelVisit(target.rule.id, target.date, target.time, false) }
    deleteOccurrence.value = null
}

/**
 * Both states are cleared inside the coroutine, so only after deleteRecurringVisit has returned.
 */
private fun onEntityActionTwo(repository: CarnetRepository, scope: CoroutineScope, entity: RecurringVisitEntity, removeRecurring: MutableState<RecurringVisitEntity?>, edit: MutableState<RecurringVisitEntity?>) {
    scope.launch { repository.deleteRecurringVisit(entity.id)
        removeRecurring.value = null
        edit.value = null }
}

/**
 * It only records the entity in removeRecurring; the repository is not touched here.
 */
private fun onEntity(entity: RecurringVisitEntity, removeRecurring: MutableState<RecurringVisitEntity?>) {
    removeRecurring.value = entity
}

/**
 * Collects a visit rule from text fields and pickers, starting from initialRule when editing, or
 * otherwise from weekly, interval 1, 60 minutes, one 09:00 time and initialDate. Every field is
 * remembered once, so parameter changes after opening are not picked up. "Créer" runs saveRule,
 * while "Annuler" and a dismiss call onCancel.
 */
@Composable
private fun VisitRuleDialog(
    clients: List<ClientEntity>,
    vehicles: List<VehicleEntity>,
    initialDate: String,
    initialRule: VisitRule?,
    onCancel: () -> Unit,
    onSave: (VisitRule) -> Unit,
) {
    // An id not found in the active list gives -1, which is coerced to 0 so the first client is
    // preselected; with an empty list getOrNull later returns null and saving asks for a client.
    var selectedClientIndex by remember { mutableIntStateOf(clients.indexOfFirst { it.id == initialRule?.clientId }.coerceAtLeast(0)) }
    var selectedVehicleIndex by remember { mutableIntStateOf(vehicles.indexOfFirst { it.id == initialRule?.vehicleId }.coerceAtLeast(0)) }
    var startDate by remember { mutableStateOf(initialRule?.startDate ?: initialDate) }
    var endDate by remember { mutableStateOf(initialRule?.endDate ?: "") }
    // The stored frequency is the enum name, read back with valueOf.
    var frequency by remember { mutableStateOf(initialRule?.frequency?.let(VisitFrequency::valueOf) ?: VisitFrequency.WEEKLY) }
    var interval by remember { mutableStateOf(initialRule?.interval?.toString() ?: "1") }
    var duration by remember { mutableStateOf(initialRule?.durationMinutes?.toString() ?: "60") }
    // The count comes from the stored comma-separated times, so "08:30,14:00" gives "2".
    var timeCountText by remember { mutableStateOf(initialRule?.times?.split(',')?.size?.toString() ?: "1") }
    var times by remember { mutableStateOf(initialRule?.times?.split(',') ?: listOf("09:00")) }
    // Without saved weekdays, default to the weekday of the initial date (Monday if it cannot be parsed)
    var weekdays by remember {
        // Stored weekdays are comma-separated numbers, so "1,3" becomes {1, 3}; 1 is Monday, as
        // DayOfWeek.value numbers it.
        mutableStateOf(initialRule?.weekdays?.split(',')?.map(String::toInt)?.toSet()
            ?: setOf(runCatching { LocalDate.parse(initialDate).dayOfWeek.value }.getOrDefault(1)))
    }
    var showClientPicker by remember { mutableStateOf(false) }
    var showVehiclePicker by remember { mutableStateOf(false) }
    var showFrequencyPicker by remember { mutableStateOf(false) }
    var validationError by remember { mutableStateOf<String?>(null) }
    // Checks run top to bottom and stop at the first failure, whose text becomes validationError.
    // The order matters: later checks parse startDate and endDate without guarding and rely on
    // earlier checks having rejected invalid text.
    val saveRule = {
        val clientId = clients.getOrNull(selectedClientIndex)?.id
        val vehicleId = vehicles.getOrNull(selectedVehicleIndex)?.id
        val count = timeCountText.toIntOrNull()
        when {
            clientId == null -> validationError = "Ajoute un client"
            vehicleId == null -> validationError = "Ajoute un véhicule"
            startDate.isBlank() -> validationError = "Indique le premier jour"
            startDate.runCatching { LocalDate.parse(this) }.isFailure -> validationError = "Premier jour invalide"
            endDate.isNotBlank() && endDate.runCatching { LocalDate.parse(this) }.isFailure -> validationError = "Dernier jour invalide"
            // getOrThrow cannot throw here, because the previous check already rejected an
            // unparsable end date.
            endDate.isNotBlank() && endDate.runCatching { LocalDate.parse(this) }.getOrThrow().isBefore(LocalDate.parse(startDate)) -> validationError = "Le dernier jour précède le premier"
            // count is the number of time fields asked for; empty text gives null and fails here.
            count == null || count !in 1..60 -> validationError = "2 horaires au maximum"
            times.count(String::isNotBlank) < count -> validationError = "Complète les horaires affichés"
            // The first count times must all be filled and parse as LocalTime; entries past count
            // are ignored.
            times.take(count).any(String::isBlank) -> validationError = "Complète les horaires affichés"
            times.take(count).any { it.runCatching { LocalTime.parse(it) }.isFailure } -> validationError = "Horaire invalide"
            // For daily rules, repeated times are refused, for example 09:00 entered twice.
            frequency == VisitFrequency.DAILY && times.take(count).size != times.take(count).distinct().size -> validationError = "Deux créneaux identiques le même jour"
            // A null from empty text is not in the range, so it is refused as well.
            frequency == VisitFrequency.WEEKLY && interval.toIntOrNull() !in 1..52 -> validationError = "Intervalle invalide"
            frequency == VisitFrequency.WEEKLY && weekdays.isEmpty() -> validationError = "Coche au moins un jour de la semaine"
            frequency == VisitFrequency.WEEKLY && weekdays.any { it !in 1..7 } -> validationError = "Jour de semaine invalide"
            frequency == VisitFrequency.MONTHLY && interval.toIntOrNull() !in 1..12 -> validationError = "Intervalle invalide"
            // Limiting the start to days 1 to 28 keeps that day present in every month, so a start
            // on the 31st is refused.
            frequency == VisitFrequency.MONTHLY && LocalDate.parse(startDate).dayOfMonth !in 1..28 -> validationError = "Sur mois vrais, choisis un premier jour entre le 1er et le 28"
            // A monthly end date must fall on the same day of the month as the start, for example
            // the 5th and the 5th.
            frequency == VisitFrequency.MONTHLY && endDate.isNotBlank() && endDate.let { LocalDate.parse(it).dayOfMonth != LocalDate.parse(startDate).dayOfMonth } -> validationError = "Sur mois vrais, choisis le même jour qu'au premier jour"
            // Accepts 1 to 1440 minutes, so at most one full day.
            duration.toIntOrNull() !in 1..1440 -> validationError = "Durée invalide"
            else -> {
                validationError = null
                // Only the first count times are saved, joined with commas, and weekdays are saved
                // sorted, so {5, 1} becomes "1,5". An edited rule keeps its id, and a new one gets
                // a random UUID.
                onSave(
                    VisitRule(
                        id = initialRule?.id ?: UUID.randomUUID().toString(),
                        clientId = clientId,
                        vehicleId = vehicleId,
                        frequency = frequency.name,
                        startDate = startDate,
                        endDate = endDate.ifBlank { null },
                        interval = interval.toInt(),
                        times = times.take(count).joinToString(","),
                        weekdays = weekdays.sorted().joinToString(","),
                        durationMinutes = duration.toInt(),
                    )
                )
            }
        }
    }
    val confirmButton = @Composable
    {
            Button(
                onClick = saveRule
            ) { Text("Créer") }
        }
    val cancelButton = @Composable
    {
            Button(onClick = onCancel) { Text("Annuler") }
        }
    val title = @Composable
    {
            Text(if (initialRule == null) "Nouvelle visite" else "Modifier la visite")
        }
    val fields = @Composable
    {
                OutlinedButton(onClick = { showClientPicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(clients.getOrNull(selectedClientIndex)?.let { "Client : ${it.name}" } ?: "Choisir un client")
                }
                OutlinedButton(onClick = { showVehiclePicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(vehicles.getOrNull(selectedVehicleIndex)?.let { "Véhicule : ${it.label}" } ?: "Choisir un véhicule")
                }
                DatePickerField("Du", startDate, { startDate = it }, Modifier.fillMaxWidth())
                DatePickerField("Jusqu'au (optionnel)", endDate, { endDate = it.orEmpty() }, Modifier.fillMaxWidth())
                OutlinedButton(onClick = { showFrequencyPicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Répétition : ${frequency.label}")
                }
                OutlinedTextField(
                    value = interval,
                    onValueChange = { value -> interval = value.filter(Char::isDigit).take(2) },
                    label = { Text(when (frequency) { VisitFrequency.DAILY -> "Tous les x jours"; VisitFrequency.WEEKLY -> "Toutes les x semaines"; VisitFrequency.MONTHLY -> "Tous les x mois"; VisitFrequency.YEARLY -> "Tous les x ans"; VisitFrequency.ONCE -> "Intervalle" }) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The weekday toggles appear only for weekly rules, but the chosen set is saved
                // whatever the frequency.
                if (frequency == VisitFrequency.WEEKLY) WeekdayPicker(weekdays) { weekday -> weekdays = if (weekday in weekdays) weekdays - weekday else weekdays + weekday }
                OutlinedTextField(
                    value = duration,
                    onValueChange = { value -> duration = value.filter(Char::isDigit).take(4) },
                    label = { Text("Durée de chaque visite (minutes)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = timeCountText,
                    onValueChange = { value ->
                        timeCountText = value.filter(Char::isDigit).take(2)
                        val count = timeCountText.toIntOrNull()
                        if (count != null && count in 1..60) times = times.take(count).plus(List((count - times.size).coerceAtLeast(0)) { "09:00" }).take(count)
                    },
                    label = { Text("Horaires affichés") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Each time field keeps only digits and colons, up to five characters, as in
                // HH:mm.
                times.take(timeCountText.toIntOrNull()?.takeIf { it in 1..2 } ?: times.size).forEachIndexed { index, value ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = { time -> times = times.toMutableList().apply { this[index] = time.filter { it.isDigit() || it == ':' }.take(5) } },
                        label = { Text("Horaire ${index + 1} (HH:mm)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                validationError?.let { Text(it, color = Danger) }
            }
    // The fields sit in a vertically scrolling column, so a long form stays reachable inside the
    // dialog.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = confirmButton,
        dismissButton = cancelButton,
        title = title,
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { fields() } },
    )
    // Each picker returns an index into the same list it was given, and each caller closes its
    // picker itself.
    if (showClientPicker) PlannerPicker("Client", clients.map(ClientEntity::name), onDismiss = { showClientPicker = false }) { index ->
        selectedClientIndex = index
        showClientPicker = false
    }
    if (showVehiclePicker) PlannerPicker("Véhicule", vehicles.map(VehicleEntity::label), onDismiss = { showVehiclePicker = false }) { index ->
        selectedVehicleIndex = index
        showVehiclePicker = false
    }
    // The index maps to VisitFrequency.entries, so the picker lists every frequency in declaration
    // order.
    if (showFrequencyPicker) PlannerPicker("Répétition", VisitFrequency.entries.map(VisitFrequency::label), onDismiss = { showFrequencyPicker = false }) { index ->
        frequency = VisitFrequency.entries[index]
        showFrequencyPicker = false
    }
}

// Small state readers and writers used by the visit rule dialog, plus the dialog's title text.

private fun readIntFirst(state: MutableIntState): Int = state.intValue
private fun readIntSecond(state: MutableIntState): Int = state.intValue

private fun readStringState1(state: MutableState<String>): String = state.value
private fun readStringState2(state: MutableState<String>): String = state.value
private fun readFrequencyState(state: MutableState<VisitFrequency>): VisitFrequency = state.value
private fun readStringState3(state: MutableState<String>): String = state.value
private fun readStringState4(state: MutableState<String>): String = state.value
private fun readStringState5(state: MutableState<String>): String = state.value
private fun readListState(state: MutableState<List<String>>): List<String> = state.value
private fun readIntSetState(state: MutableState<Set<Int>>): Set<Int> = state.value
private fun readFlagState1(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagState1(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagState2(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagState2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagState3(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagState3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStringState6(state: MutableState<String>): String = state.value

@Composable
private fun VisitRuleDialogTitle(rule: VisitRule?) { Text(if (rule == null) "Planifier un déplacement" else "Modifier la planification") }

/**
 * This public form takes only an optional rule. It edits frequency, interval and weekdays and
 * passes them to onConfirm. When initial is set, its other fields are kept by copy; otherwise a
 * VisitRule with empty ids and the typed start date text is the base. The only check on confirm is
 * an interval of at least 1.
 */
@Composable
fun VisitRuleDialog(
    initial: VisitRule?,
    onDismiss: () -> Unit,
    onConfirm: (VisitRule) -> Unit,
) {
    val firstOptions = remember { listOf("Patient", "Tarif") }
    val secondOptions = remember { listOf("Numéro") }
    var showFirstPicker by remember { mutableStateOf(false) }
    var firstIndex by remember { mutableIntStateOf(0) }
    var number by remember { mutableStateOf("") }
    var carePrice by remember { mutableStateOf("") }
    var showFrequencyPicker by remember { mutableStateOf(false) }
    var frequency by remember {
        mutableStateOf(initial?.frequency?.let(VisitFrequency::valueOf) ?: VisitFrequency.DAILY)
    }
    var everyN by remember { mutableStateOf("${initial?.interval ?: 1}") }
    // Selected weekdays, 1 (Monday) to 7 (Sunday).
    var days by remember { mutableStateOf(initial?.weekdays?.split(',')?.map(String::toInt)?.toSet() ?: emptySet()) }
    var startDate by remember { mutableStateOf("") }
    var countText by remember { mutableStateOf("1") }
    var timeSlots by remember { mutableStateOf(listOf("")) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val n = everyN.toIntOrNull()
                if (n == null || n < 1) {
                    error = "Intervalle invalide"
                } else {
                    onConfirm((initial ?: VisitRule(id = "", clientId = "", vehicleId = "", startDate = startDate)).copy(frequency = frequency.name, interval = n, weekdays = days.joinToString(",")))
                }
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = {
            Text(
                initial?.let { "Modifier la règle" } ?: "Nouvelle règle de passage",
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    OutlinedButton(
                        onClick = { showFirstPicker = true },
                    ) {
                        Text(firstOptions[firstIndex])
                    }
                }
                item {
                    OutlinedButton(
                        onClick = {},
                        enabled = false,
                    ) {
                        Text("${secondOptions.joinToString()} : $number")
                    }
                }
                item {
                    OutlinedTextField(
                        value = number,
                        onValueChange = { number = it },
                        label = { Text("Numéro") },
                    )
                }
                item {
                    OutlinedTextField(
                        value = carePrice,
                        onValueChange = { carePrice = it },
                        label = { Text("Prix (€)") },
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { showFrequencyPicker = true },
                    ) {
                        Text("Répétition : ${frequency.label}")
                    }
                }
                if (frequency != VisitFrequency.ONCE) {
                    item {
                        OutlinedTextField(
                            value = everyN,
                            onValueChange = { everyN = it },
                            label = {
                                Text(
                                    "Tous les … " + when (frequency) {
                                        VisitFrequency.DAILY -> "jours"
                                        VisitFrequency.WEEKLY -> "semaines"
                                        VisitFrequency.MONTHLY -> "mois"
                                        else -> "ans"
                                    }
                                )
                            },
                        )
                    }
                }
                if (frequency == VisitFrequency.WEEKLY) {
                    item {
                        Column {
                            Text("Jours de passage")
                            // Checkbox index 0 is Monday, stored as 1, so Sunday is stored as 7.
                            listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim").forEachIndexed { index, day ->
                                Row(verticalAlignment = Alignment.Top) {
                                    Checkbox(
                                        checked = (index + 1) in days,
                                        onCheckedChange = { checked ->
                                            days = if (checked) days + (index + 1) else days - (index + 1)
                                        }
                                    )
                                    Text(day, modifier = Modifier.padding(top = 12.dp))
                                }
                            }
                        }
                    }
                }
                if (frequency == VisitFrequency.MONTHLY || frequency == VisitFrequency.YEARLY) {
                    item { Text("Même jour que la date de début") }
                }
                item {
                    OutlinedTextField(
                        value = startDate,
                        onValueChange = { startDate = it },
                        label = { Text("Date de début (JJ/MM/AAAA)") },
                    )
                }
                item {
                    OutlinedTextField(
                        value = countText,
                        onValueChange = {
                            countText = it
                            val n = it.toIntOrNull()
                            if (n != null && n in 1..24) {
                                // Resizes the slots to n, from 1 to 24, keeping typed entries and
                                // padding new ones with empty text; any other input leaves the
                                // slots as they are.
                                timeSlots = List(n) { i -> timeSlots.getOrNull(i) ?: "" }
                            }
                        },
                        label = { Text("Nombre de passages") },
                    )
                }
                items(timeSlots.size) { index ->
                    OutlinedTextField(
                        value = timeSlots[index],
                        onValueChange = { value ->
                            timeSlots = timeSlots.mapIndexed { i, s -> if (i == index) value else s }
                        },
                        label = { Text("Début du passage ${index + 1} (HH:MM)") },
                    )
                }
                item {
                    Text(
                        "Saisir ≥ 1 heure de début",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            }
        }
    )

    // Choosing an option sets firstIndex, which changes the label of the first button, and closes
    // the picker.
    if (showFirstPicker) {
        AlertDialog(
            onDismissRequest = { showFirstPicker = false },
            confirmButton = {},
            text = {
                Column {
                    firstOptions.forEachIndexed { index, option ->
                        TextButton(onClick = {
                            firstIndex = index
                            showFirstPicker = false
                        }) { Text(option) }
                    }
                }
            },
        )
    }

    // The chosen frequency also decides which of the interval, weekday and same-day items are
    // shown.
    if (showFrequencyPicker) {
        AlertDialog(
            onDismissRequest = { showFrequencyPicker = false },
            confirmButton = {},
            text = {
                Column {
                    VisitFrequency.entries.forEach { f ->
                        TextButton(onClick = {
                            frequency = f
                            showFrequencyPicker = false
                        }) { Text(f.label) }
                    }
                }
            },
        )
    }
}

/**
 * Shows the name at the stored index, or nothing when the index is outside the list.
 */
@Composable
private fun RowScope.ClientPicker(clients: List<ClientEntity>, clientIndex: MutableIntState) {
    val client = clients.getOrNull(clientIndex.intValue)
    Text("Client : ${client?.name ?: ""}")
}

/**
 * Reads the date text straight from the state and shows whichever vehicle vehicleForDate picks for
 * it.
 */
@Composable
private fun RowScope.VehicleApplicableHint(vehicles: List<VehicleEntity>, date: MutableState<String>) {
    val vehicle = vehicleForDate(vehicles, date.value)
    Text("Véhicule : ${vehicle?.label ?: "Aucun véhicule applicable"}")
}

// Weekdays are stored 1-based while the toggles are indexed from 0.
private fun toggleDay(weekdays: MutableState<Set<Int>>, index: Int, enabled: Boolean) {
    weekdays.value = if (enabled) weekdays.value + (index + 1) else weekdays.value - (index + 1)
}

@Composable
private fun DialogCancelButton(onDismiss: () -> Unit) {
    LabeledIconButton("Annuler", Icons.Default.Close, onClick = onDismiss)
}

/**
 * When pressed, the button builds and validates a rule from the form's state holders and calls
 * onSave only if nothing threw; any failure message goes to formError. It is disabled when there
 * are no clients or no vehicles.
 */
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
    LabeledIconButton(
        "Enregistrer la planification",
        Icons.Default.Check,
        enabled = clients.isNotEmpty() && vehicles.isNotEmpty(),
        onClick = {
            runCatching {
                val requestedPassages = passages.value.toIntOrNull()
                // The passage count must match the number of time entries, so "2" with three
                // entries fails with the range message.
                require(requestedPassages != null && requestedPassages == times.value.size) {
                    "De 1 à 24 passages par jour."
                }
                // The edited rule's id is reused. Exclusion and stop entries are compared as text:
                // their first ten characters against the start date, which orders ISO dates
                // correctly, and the part after T must still be one of the times. The vehicle
                // comes from the start date rather than from a picker, and a missing one aborts
                // with a message.
                val ruleId = editing?.id ?: UUID.randomUUID().toString()
                // Exclusions and stop date are kept only if they still fall on or after the start date and on a planned time.
                val rule = VisitRule(
                    id = ruleId,
                    clientId = clients[clientIndex.intValue].id,
                    vehicleId = vehicleForDate(vehicles, date.value)?.id
                        ?: error("Aucun véhicule applicable à cette date."),
                    startDate = date.value,
                    frequency = frequency.value.name,
                    interval = interval.value.toIntOrNull() ?: 0,
                    weekdays = weekdays.value.sorted().joinToString(","),
                    times = times.value.sorted().joinToString(","),
                    excluded = editing?.excluded.orEmpty().split(',')
                        .filter { it.isNotEmpty() && it.take(10) >= date.value && times.value.contains(it.substringAfter('T')) }
                        .joinToString(","),
                    stoppedFrom = editing?.stoppedFrom?.takeIf { it.take(10) >= date.value && times.value.contains(it.substringAfter('T')) },
                )
                // An unparsable interval reaches this check as 0.
                validateVisitRule(rule)
                // This is reached only when validateVisitRule returned without throwing; the times
                // were sorted as text, so 08:00 comes before 14:00.
                onSave(rule)
            }.onFailure { formError.value = it.message ?: "Date ou horaire invalide." }
        },
    )
}

/**
 * Lists the values as buttons in a scrolling column and reports the tapped index. It does not
 * close itself, so onSelect has to hide it, as the callers here do.
 */
@Composable
internal fun PlannerPicker(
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

// Actions on a single visit of today: edit or delete only this occurrence, each behind a confirmation dialog.
@Composable
internal fun TodayVisitActions(
    repository: CarnetRepository,
    visit: VisitOccurrence
) {
    val scope = rememberCoroutineScope()
    val editVisitState = remember { mutableStateOf(false) }
    var editVisit by editVisitState
    var deleteVisit by remember { mutableStateOf(false) }
    // Keyed on visit.id, so a different visit starts from its own time and duration rather than
    // the previous visit's.
    val editTimeState = remember(visit.id) { mutableStateOf(visit.time) }
    var editTime by editTimeState
    val editDurationState = remember(visit.id) { mutableStateOf(visit.rule.durationMinutes.toString()) }
    var editDuration by editDurationState
    // Error, time, duration and the edit flag are kept as state objects so replaceTodayVisit can
    // read and update them.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Opening the editor resets the fields to the visit's current values and clears any old
        // error.
        LabeledIconButton("Modifier ce passage uniquement", Icons.Default.Edit) {
            editTime = visit.time
            editDuration = visit.rule.durationMinutes.toString()
            error = null
            editVisit = true
        }
        LabeledIconButton("Supprimer ce passage uniquement", Icons.Default.Delete, danger = true) {
            error = null
            deleteVisit = true
        }
    }
    if (editVisit) {
        AlertDialog(
            onDismissRequest = { editVisit = false },
            confirmButton = { TextButton(onClick = {
                runCatching {
                    // The time is trimmed before the check and again before saving, so surrounding
                    // spaces are accepted.
                    require(TimeText.isTimeText(editTime.trim())) { "Heure : HH:mm." }
                    val duration = editDuration.toIntOrNull()
                    // Duration must be 15 to 480 minutes, so 10 or 500 is refused with the message
                    // shown under the fields.
                    require(duration != null && duration in 15..480) { "Durée de 15 à 480 min." }
                    duration
                }.onSuccess {
                    // The dialog closes only after replaceTodayVisit succeeds; a refusal, such as an
                    // overlap, is shown in the dialog.
                    editTime = editTime.trim()
                    scope.launch { replaceTodayVisit(repository, visit, editTimeState, editDurationState, editVisitState, errorState) }
                }.onFailure { error = it.message }
            }) { Text("Modifier") } },
            dismissButton = { TextButton(onClick = { editVisit = false }) { Text("Annuler") } },
            title = { Text("Modifier ce passage précis ?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = editTime,
                        onValueChange = { editTime = it; error = null },
                        label = { Text("Heure") },
                        placeholder = { Text("09:00") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = editDuration,
                        onValueChange = { editDuration = it.filter(Char::isDigit).take(3); error = null },
                        label = { Text("Durée en minutes") },
                        placeholder = { Text("60") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Ce changement remplace ce passage et n'affecte pas la récurrence globale.",
                        color = DeepBlue.copy(alpha = 0.62f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    error?.let { Text(it, color = Danger) }
                }
            }
        )
    }
    // deleteTodayVisit reports through deleteVisit and error: its setBusy(false) on success is
    // what hides this dialog, and a failure message appears under the text.
    if (deleteVisit) {
        // Deletion confirms and closes only once deleteTodayVisit (a backup, then the cancellation)
        // has completed.
        AlertDialog(
            onDismissRequest = { deleteVisit = false },
            confirmButton = { TextButton(onClick = {
                scope.launch { deleteTodayVisit(repository, visit, { deleteVisit = it }, { error = it }) }
            }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { deleteVisit = false }) { Text("Annuler") } },
            title = { Text("Supprimer ce passage précis ?") },
            text = { Column { Text(
                "Ce passage manuel sera remplacé par un effacement local.",
                color = DeepBlue.copy(alpha = 0.68f)
            ); error?.let { Text(it, color = Danger) } } }
        )
    }
}

// Dialogs to edit or delete a single visit occurrence.
@Composable
private fun TodayVisitActions(
    occurrence: VisitOccurrence,
    repository: CarnetRepository,
    scope: CoroutineScope
) {
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Date and time start from the passage; the save below sends the edited time together with the
    // rule's own duration.
    var date by remember { mutableStateOf(occurrence.date) }
    var time by remember { mutableStateOf(occurrence.time) }
    var error by remember { mutableStateOf<String?>(null) }
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("Modifier ce passage") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The original date stays visible above the editable fields.
                    Text(occurrence.date)
                    OutlinedTextField(date, { date = it }, label = { Text("Date") })
                    OutlinedTextField(time, { time = it }, label = { Text("Heure") })
                    Text("Seul ce passage change. Les prochains passages restent inchangés.")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                LabeledIconButton("Enregistrer ce passage", Icons.Default.Check) {
                    scope.launch {
                        runCatching {
                            // Only the time changes, and the dialog closes only if the replacement
                            // succeeds.
                            repository.replaceSingleVisit(occurrence, time, occurrence.rule.durationMinutes)
                        }.onSuccess { editing = false }.onFailure { error = it.message }
                    }
                }
            },
            dismissButton = { LabeledIconButton("Annuler", Icons.Default.Close) { editing = false } }
        )
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("Supprimer ce passage ?") },
            text = {
                Column {
                    Text("${occurrence.date} · ${occurrence.time}. Les prochains passages et les tournées validées sont conservés. Une sauvegarde sera créée.")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                LabeledIconButton("Confirmer la suppression", Icons.Default.Delete, danger = true) {
                    scope.launch {
                        runCatching {
                            // The backup comes first, then the single cancellation; a failing
                            // backup stops the cancellation and shows its message.
                            repository.createManualBackup()
                            repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, false)
                        }.onSuccess { deleting = false }.onFailure { error = it.message }
                    }
                }
            },
            dismissButton = { LabeledIconButton("Annuler", Icons.Default.Close) { deleting = false } }
        )
    }
}
