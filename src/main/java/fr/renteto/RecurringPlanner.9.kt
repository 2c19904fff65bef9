package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dialogs to edit or delete a single visit occurrence.
@Composable
private fun TodayVisitActions(
    occurrence: VisitOccurrence,
    repository: CarnetRepository,
    scope: CoroutineScope
) {
    var editing by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // These fields are seeded from the occurrence on first composition only; remember has no key,
    // so a different occurrence passed in later does not reset them.
    var date by remember { mutableStateOf(occurrence.date) }
    var time by remember { mutableStateOf(occurrence.time) }
    // Both dialogs share this error, and nothing shown clears it, so an earlier failure's message
    // still appears on the next attempt.
    var error by remember { mutableStateOf<String?>(null) }
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("Modifier ce passage") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This shows the stored date for reference while the field below holds the
                    // edited value.
                    Text(occurrence.date)
                    OutlinedTextField(date, { date = it }, label = { Text("Date") })
                    OutlinedTextField(time, { time = it }, label = { Text("Heure") })
                    Text("Seul ce passage change. Les prochains passages restent inchangés.")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                LabeledIconButton("Enregistrer ce passage", Icons.Default.Check) {
                    // Only a successful edit closes the dialog; on failure it stays open with the
                    // typed date and time kept and the exception message shown below.
                    scope.launch {
                        runCatching {
                            repository.editOccurrence(occurrence.id, date, time)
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
                            // The backup runs first in the same runCatching, so if it throws, the
                            // occurrence is not deleted and the dialog stays open showing the
                            // error.
                            repository.backupBeforeSensitiveAction("snapshot_avant_suppression_passage.zip")
                            repository.deleteOccurrence(occurrence.id)
                        }.onSuccess { deleting = false }.onFailure { error = it.message }
                    }
                }
            },
            dismissButton = { LabeledIconButton("Annuler", Icons.Default.Close) { deleting = false } }
        )
    }
}
