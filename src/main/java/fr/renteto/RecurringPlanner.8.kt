package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence
import kotlinx.coroutines.launch

// Actions on a single visit of today: edit or delete only this occurrence, each behind a confirmation dialog.
@Composable
internal fun TodayVisitActions(
    repository: CarnetRepository,
    visit: VisitOccurrence
) {
    val scope = rememberCoroutineScope()
    var editVisit by remember { mutableStateOf(false) }
    var deleteVisit by remember { mutableStateOf(false) }
    // Keyed on visit.id so a different visit starts with its own time instead of the previous
    // visit's draft.
    var editTime by remember(visit.id) { mutableStateOf(visit.time) }
    var editDuration by remember(visit.id) { mutableStateOf(visit.rule.durationMinutes.toString()) }
    // One error slot serves both dialogs; each opening path clears it so a stale message from the
    // other dialog never shows.
    var error by remember { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        LabeledIconButton("Modifier ce passage uniquement", Icons.Default.Edit) {
            // Re-seeded on every open so an edit abandoned with Annuler does not reappear next
            // time.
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
                    // Validation runs inside runCatching so each failed require surfaces its
                    // message as the dialog error instead of throwing out of the click handler.
                    require(ImportedDraftText.isTimeText(editTime.trim())) { "Heure : HH:mm." }
                    val duration = editDuration.toIntOrNull()
                    // The field keeps only digits, at most three, so toIntOrNull is null only for
                    // empty input and cannot overflow; "999" or "5" still fail the 15..480 range.
                    require(duration != null && duration in 15..480) { "Durée de 15 à 480 min." }
                    duration
                }.onSuccess {
                    // The dialog closes only after moveOccurrence returns, so it stays open while
                    // the repository call is still running.
                    scope.launch {
                        repository.moveOccurrence(visit.entryId, editTime.trim(), it)
                        editVisit = false
                    }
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
    if (deleteVisit) {
        // Deletion confirms and closes only once removeOccurrence has completed.
        AlertDialog(
            onDismissRequest = { deleteVisit = false },
            confirmButton = { TextButton(onClick = {
                scope.launch { repository.removeOccurrence(visit.entryId); deleteVisit = false }
            }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { deleteVisit = false }) { Text("Annuler") } },
            title = { Text("Supprimer ce passage précis ?") },
            text = { Text(
                "Ce passage manuel sera remplacé par un effacement local.",
                color = DeepBlue.copy(alpha = 0.68f)
            ) }
        )
    }
}
