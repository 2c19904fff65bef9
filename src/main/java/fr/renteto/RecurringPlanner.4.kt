package fr.renteto

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fr.renteto.data.ClientEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.domain.VisitFrequency
import fr.renteto.domain.VisitRule
import java.time.LocalDate
import java.time.LocalTime

@Composable
private fun VisitRuleDialog(
    clients: List<ClientEntity>,
    vehicles: List<VehicleEntity>,
    initialDate: String,
    initialRule: VisitRule?,
    onCancel: () -> Unit,
    onSave: (VisitRule) -> Unit,
) {
    // indexOfFirst gives -1 for a new rule or an unknown id, which falls back to the first entry.
    // With an empty list, getOrNull yields null and saving reports the missing client.
    var selectedClientIndex by remember { mutableIntStateOf(clients.indexOfFirst { it.id == initialRule?.clientId }.coerceAtLeast(0)) }
    var selectedVehicleIndex by remember { mutableIntStateOf(vehicles.indexOfFirst { it.id == initialRule?.vehicleId }.coerceAtLeast(0)) }
    var startDate by remember { mutableStateOf(initialRule?.startDate ?: initialDate) }
    var endDate by remember { mutableStateOf(initialRule?.endDate ?: "") }
    // The frequency is stored as the enum name, matching frequency.name at save.
    var frequency by remember { mutableStateOf(initialRule?.frequency?.let(VisitFrequency::valueOf) ?: VisitFrequency.WEEKLY) }
    var interval by remember { mutableStateOf(initialRule?.interval?.toString() ?: "1") }
    var duration by remember { mutableStateOf(initialRule?.durationMinutes?.toString() ?: "60") }
    // The count starts at the number of saved times, e.g. "09:00,14:00" gives "2".
    var timesText by remember { mutableStateOf(initialRule?.times?.split(',')?.size?.toString() ?: "1") }
    var times by remember { mutableStateOf(initialRule?.times?.split(',') ?: listOf("09:00")) }
    // Without saved weekdays, default to the weekday of the initial date (Monday if it cannot be parsed)
    var weekdays by remember {
        mutableStateOf(initialRule?.weekdays?.split(',')?.map(String::toInt)?.toSet()
            ?: setOf(runCatching { LocalDate.parse(initialDate).dayOfWeek.value }.getOrDefault(1)))
    }
    var showClientPicker by remember { mutableStateOf(false) }
    var showVehiclePicker by remember { mutableStateOf(false) }
    var showFrequencyPicker by remember { mutableStateOf(false) }
    var validationError by remember { mutableStateOf<String?>(null) }
    // Checks run in order and only the first failure is shown; nothing is saved until every check
    // passes.
    val saveRule = {
        val clientId = clients.getOrNull(selectedClientIndex)?.id
        val vehicleId = vehicles.getOrNull(selectedVehicleIndex)?.id
        val count = timesText.toIntOrNull()
        when {
            clientId == null -> validationError = "Ajoute un client"
            vehicleId == null -> validationError = "Ajoute un véhicule"
            startDate.isBlank() -> validationError = "Indique le premier jour"
            // Must stay ahead of every later check that calls LocalDate.parse(startDate) without a
            // guard.
            startDate.runCatching { LocalDate.parse(this) }.isFailure -> validationError = "Premier jour invalide"
            endDate.isNotBlank() && endDate.runCatching { LocalDate.parse(this) }.isFailure -> validationError = "Dernier jour invalide"
            // Reached only when endDate parses, since the line above catches failures, so
            // getOrThrow does not throw here.
            endDate.isNotBlank() && endDate.runCatching { LocalDate.parse(this) }.getOrThrow().isBefore(LocalDate.parse(startDate)) -> validationError = "Le dernier jour précède le premier"
            count == null || count !in 1..60 -> validationError = "2 horaires au maximum"
            // The earlier null check makes count non-null from here on. This counts filled times
            // across the whole list; the next line checks the first count entries.
            times.count(String::isNotBlank) < count -> validationError = "Complète les horaires affichés"
            times.take(count).any(String::isBlank) -> validationError = "Complète les horaires affichés"
            times.take(count).any { it.runCatching { LocalTime.parse(it) }.isFailure } -> validationError = "Horaire invalide"
            // Duplicates are compared as text, so "09:00" twice is rejected.
            frequency == VisitFrequency.DAILY && times.take(count).size != times.take(count).distinct().size -> validationError = "Deux créneaux identiques le même jour"
            frequency == VisitFrequency.WEEKLY && interval.toIntOrNull() !in 1..52 -> validationError = "Intervalle invalide"
            frequency == VisitFrequency.WEEKLY && weekdays.isEmpty() -> validationError = "Coche au moins un jour de la semaine"
            frequency == VisitFrequency.WEEKLY && weekdays.any { it !in 1..7 } -> validationError = "Jour de semaine invalide"
            frequency == VisitFrequency.MONTHLY && interval.toIntOrNull() !in 1..12 -> validationError = "Intervalle invalide"
            frequency == VisitFrequency.MONTHLY && LocalDate.parse(startDate).dayOfMonth !in 1..28 -> validationError = "Sur mois vrais, choisis un premier jour entre le 1er et le 28"
            // Reached only once the start day is within 1..28, so both dates share a day of month
            // that every month has.
            frequency == VisitFrequency.MONTHLY && endDate.isNotBlank() && endDate.let { LocalDate.parse(it).dayOfMonth != LocalDate.parse(startDate).dayOfMonth } -> validationError = "Sur mois vrais, choisis le même jour qu'au premier jour"
            duration.toIntOrNull() !in 1..1440 -> validationError = "Durée invalide"
            else -> {
                validationError = null
                // A blank end date is saved as null. Weekdays are saved sorted whatever the
                // frequency, e.g. {5, 1} becomes "1,5".
                onSave(
                    VisitRule(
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
                // A cleared date becomes "", which means no end date.
                DatePickerField("Jusqu'au (optionnel)", endDate, { endDate = it.orEmpty() }, Modifier.fillMaxWidth())
                OutlinedButton(onClick = { showFrequencyPicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Répétition : ${frequency.label}")
                }
                OutlinedTextField(
                    value = interval,
                    onValueChange = { value -> interval = value.filter(Char::isDigit).take(2) },
                    label = { Text(when (frequency) { VisitFrequency.DAILY -> "Tous les x jours"; VisitFrequency.WEEKLY -> "Toutes les x semaines"; VisitFrequency.MONTHLY -> "Tous les x mois" }) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Tapping a weekday toggles it. The set is kept when switching away from WEEKLY.
                if (frequency == VisitFrequency.WEEKLY) WeekdayPicker(weekdays) { weekday -> weekdays = if (weekday in weekdays) weekdays - weekday else weekdays + weekday }
                OutlinedTextField(
                    value = duration,
                    onValueChange = { value -> duration = value.filter(Char::isDigit).take(4) },
                    label = { Text("Durée de chaque visite (minutes)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = timesText,
                    onValueChange = { value ->
                        timesText = value.filter(Char::isDigit).take(2)
                        val count = timesText.toIntOrNull()
                        if (count != null && count in 1..60) times = times.take(count).plus(List((count - times.size).coerceAtLeast(0)) { "09:00" }).take(count)
                    },
                    label = { Text("Horaires affichés") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shows that many fields for a count of 1 or 2, otherwise every entry in times.
                times.take(timesText.toIntOrNull()?.takeIf { it in 1..2 } ?: times.size).forEachIndexed { index, value ->
                    OutlinedTextField(
                        value = value,
                        onValueChange = { time -> times = times.toMutableList().apply { this[index] = time.filter { it.isDigit() || it == ':' }.take(5) } },
                        label = { Text("Horaire ${index + 1} (HH:mm)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                validationError?.let { Text(it, color = Color(0xFFB00020)) }
            }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = confirmButton,
        dismissButton = cancelButton,
        title = title,
        text = fields,
    )
    // Picking closes the picker; dismissing keeps the current selection.
    if (showClientPicker) PlannerPicker("Client", clients.map(ClientEntity::name), onDismiss = { showClientPicker = false }) { index ->
        selectedClientIndex = index
        showClientPicker = false
    }
    if (showVehiclePicker) PlannerPicker("Véhicule", vehicles.map(VehicleEntity::label), onDismiss = { showVehiclePicker = false }) { index ->
        selectedVehicleIndex = index
        showVehiclePicker = false
    }
    if (showFrequencyPicker) PlannerPicker("Répétition", VisitFrequency.entries.map(VisitFrequency::label), onDismiss = { showFrequencyPicker = false }) { index ->
        frequency = VisitFrequency.entries[index]
        showFrequencyPicker = false
    }
}
