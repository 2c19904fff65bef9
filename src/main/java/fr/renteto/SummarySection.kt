package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renteto.data.BackupInfo
import fr.renteto.data.CarnetRepository
import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.data.allowanceMonthsForYear
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Synthèse of a year (closed tours only), then the monthly PDF and the backups. */
@Composable
internal fun SummarySection(
    repository: CarnetRepository,
    vehicles: List<VehicleEntity>,
    employers: List<EmployerEntity>,
    days: List<TravelDayEntity>,
    legs: List<TravelLegEntity>,
    allowances: List<MonthlyAllowanceEntity>,
    year: Int,
    onYearChange: (Int) -> Unit,
) {
    val yearDays = days.filter { it.closed && it.date.startsWith("$year-") }
    val yearDayIds = yearDays.map { it.id }.toSet()
    val yearLegs = legs.filter { it.travelDayId in yearDayIds }
    val yearAllowances = allowanceMonthsForYear(allowances, year)
    // One item per calculation group: the rows of a vehicle changed over time count together.
    val groups = vehicles.distinctBy { it.calculationId ?: it.id }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onYearChange(year - 1) }) { Text("Année précédente") }
                Text("Synthèse $year", fontWeight = FontWeight.Bold)
                TextButton(onClick = { onYearChange(year + 1) }) { Text("Année suivante") }
            }
        }
        items(groups.size, key = SummaryItemKey({ "vehicle-${it.id}" }, groups), contentType = SummaryItemContentType({ "vehicle" }, groups)) {
            SummaryVehicleItem(groups, vehicles, yearDays, year, it)
        }
        items(employers.size, key = SummaryItemKey({ "employer-${it.id}" }, employers), contentType = SummaryNoKey) {
            SummaryEmployerItem(employers, yearLegs, yearAllowances, it)
        }
        item(key = "pdf") { MonthlyPdfCard(days, legs) }
        item(key = "backups") { BackupsCard(repository) }
    }
}

@Composable
private fun MonthlyPdfCard(days: List<TravelDayEntity>, legs: List<TravelLegEntity>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var month by remember { mutableStateOf(YearMonth.now().toString()) }
    var file by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("État mensuel PDF", fontWeight = FontWeight.Bold)
            Field("Mois (AAAA-MM)", month) { month = it; file = null }
            Row {
                TextButton(onClick = {
                    scope.launch {
                        runCatching {
                            val period = requireMonth(month)
                            withContext(Dispatchers.IO) { createMonthlyTravelPdf(context, period, days, legs) }
                        }.onSuccess { file = it; error = null }.onFailure { error = it.message ?: "Génération impossible." }
                    }
                }) { Text("Générer") }
                file?.let { pdf ->
                    TextButton(onClick = { runCatching { shareMonthlyTravelPdf(context, pdf) }.onFailure { error = it.message } }) { Text("Partager") }
                    TextButton(onClick = { runCatching { printMonthlyTravelPdf(context, pdf) }.onFailure { error = it.message } }) { Text("Imprimer") }
                }
            }
            file?.let { Text("PDF prêt : ${it.name}") }
            error?.let { Text(it, color = Danger) }
        }
    }
}

private val BACKUP_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault())

@Composable
private fun BackupsCard(repository: CarnetRepository) {
    val scope = rememberCoroutineScope()
    var backups by remember { mutableStateOf<List<BackupInfo>>(emptyList()) }
    var restoring by remember { mutableStateOf<BackupInfo?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { backups = runCatching { repository.listBackups() }.getOrDefault(emptyList()) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Sauvegardes", fontWeight = FontWeight.Bold)
            TextButton(onClick = {
                scope.launch {
                    runCatching { repository.createManualBackup(); repository.listBackups() }
                        .onSuccess { backups = it; message = "Sauvegarde créée." }
                        .onFailure { message = it.message ?: "Sauvegarde impossible." }
                }
            }) { Text("Sauvegarder maintenant") }
            if (backups.isEmpty()) Text("Aucune sauvegarde.")
            backups.forEach { backup ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${backup.kind.fileLabel} · ${BACKUP_DATE.format(backup.createdAt)} · ${backup.itemCount} éléments", Modifier.weight(1f))
                    TextButton(onClick = { restoring = backup }) { Text("Restaurer") }
                }
            }
            message?.let { Text(it) }
        }
    }
    restoring?.let { backup ->
        AlertDialog(
            onDismissRequest = { restoring = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        runCatching { repository.restoreBackup(backup.id); repository.listBackups() }
                            .onSuccess { backups = it; message = "Sauvegarde restaurée." }
                            .onFailure { message = it.message ?: "Restauration impossible." }
                        restoring = null
                    }
                }) { Text("Confirmer la restauration") }
            },
            dismissButton = { TextButton(onClick = { restoring = null }) { Text("Annuler") } },
            title = { Text("Restaurer cette sauvegarde ?") },
            text = { Text("Les données actuelles seront remplacées. Une sauvegarde de sécurité est créée avant.") },
        )
    }
}
