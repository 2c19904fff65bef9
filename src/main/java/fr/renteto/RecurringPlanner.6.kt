package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.renteto.domain.VisitFrequency

/**
 * Edits the rule's frequency, interval and weekdays; only those three values reach onConfirm. The
 * state below is seeded from initial once per dialog instance, so a new initial passed while the
 * dialog is shown does not reset the fields.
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
    var firstValue by remember { mutableStateOf("") }
    var carePrice by remember { mutableStateOf("") }
    var showFrequencyPicker by remember { mutableStateOf(false) }
    var frequency by remember {
        mutableStateOf(initial?.frequency ?: VisitFrequency.DAILY)
    }
    var everyN by remember { mutableStateOf("${initial?.everyN ?: 1}") }
    // Selected weekdays, 1 (Monday) to 7 (Sunday).
    var days by remember { mutableStateOf(initial?.daysOfWeek?.toSet() ?: emptySet()) }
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
                    // days is passed whatever the frequency. Its list order is the order boxes
                    // were ticked, not weekday order, because Kotlin set plus keeps insertion
                    // order.
                    onConfirm(VisitRule(frequency = frequency, everyN = n, daysOfWeek = days.toList()))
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
                        // firstIndex is only set from firstOptions indices, so this lookup stays
                        // in range.
                        Text(firstOptions[firstIndex])
                    }
                }
                item {
                    OutlinedButton(
                        onClick = {},
                        enabled = false,
                    ) {
                        // Read-only echo of the number typed below; with one option, joinToString
                        // yields just that label.
                        Text("${secondOptions.joinToString()} : $firstValue")
                    }
                }
                item {
                    OutlinedTextField(
                        value = firstValue,
                        onValueChange = { firstValue = it },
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
                // ONCE has no interval, so the field is hidden but keeps its last text.
                if (frequency != VisitFrequency.ONCE) {
                    item {
                        OutlinedTextField(
                            value = everyN,
                            onValueChange = { everyN = it },
                            label = {
                                Text(
                                    "Tous les … " + when (frequency) {
                                        // else covers YEARLY and any other non-ONCE frequency.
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
                            // index + 1 maps Lun..Dim to 1..7, matching the Monday-first numbering
                            // of days.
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
                    // No day choice here: the repeat day comes from the start date.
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
                                // Existing times keep their positions, new slots start empty and
                                // extra slots are dropped. For example, ["08:00", "12:00"] becomes
                                // ["08:00", "12:00", ""] for 3 and ["08:00"] for 1. Each keystroke
                                // counts, so going from 3 to 12 via "1" drops slots 2 and 3.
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

    // Declared after the main dialog so it opens above it. Tapping an option both selects and
    // closes, so no confirm button is needed.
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

    if (showFrequencyPicker) {
        AlertDialog(
            onDismissRequest = { showFrequencyPicker = false },
            confirmButton = {},
            text = {
                Column {
                    // Lists every VisitFrequency entry, so new enum values appear here without
                    // changes.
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
