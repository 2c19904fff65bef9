package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import fr.renteto.data.EmployerEntity
import fr.renteto.data.HomeAddressEntity
import fr.renteto.data.MonthlyAllowanceEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.data.homeAddressForDate
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

/** Euros typed with a decimal comma or point, in cents: "12,5" gives 1250. */
internal fun euroCents(text: String): Long =
    runCatching { BigDecimal(text.trim().replace(',', '.')).movePointRight(2).longValueExact() }
        .getOrElse { throw IllegalArgumentException("Montant invalide.") }

@Composable
internal fun EmployersSection(repository: CarnetRepository, employers: List<EmployerEntity>, allowances: List<MonthlyAllowanceEntity>) {
    val editingEmployer = remember { mutableStateOf<EmployerEntity?>(null) }
    val employerDialogOpen = remember { mutableStateOf(false) }
    val allowanceEmployer = remember { mutableStateOf<EmployerEntity?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            LabeledIconButton("Ajouter une société", Icons.Default.Add) {
                editingEmployer.value = null
                employerDialogOpen.value = true
            }
        }
        items(employers.size, key = { employers[it].id }) { index ->
            Card(Modifier.fillMaxWidth()) {
                EmployerCardContent(employers[index], allowances, editingEmployer, employerDialogOpen, allowanceEmployer)
            }
        }
    }
    if (employerDialogOpen.value) {
        val editing = editingEmployer.value
        var name by remember { mutableStateOf(editing?.name.orEmpty()) }
        var active by remember { mutableStateOf(editing?.active ?: true) }
        FormDialog(if (editing == null) "Nouvelle société" else "Modifier la société", { employerDialogOpen.value = false }, {
            saveEmployer(repository, EmployerEntity(editing?.id ?: UUID.randomUUID().toString(), name.trim(), active))
            employerDialogOpen.value = false
        }) {
            Field("Nom", name) { name = it }
            CheckRow("Active", active) { active = it }
        }
    }
    allowanceEmployer.value?.let { employer ->
        var month by remember { mutableStateOf(YearMonth.now().toString()) }
        var amount by remember { mutableStateOf("") }
        FormDialog("Indemnité mensuelle · ${employer.name}", { allowanceEmployer.value = null }, {
            saveMonthlyAllowance(repository, employer, requireMonth(month).toString(), euroCents(amount))
            allowanceEmployer.value = null
        }) {
            Field("À partir du mois (AAAA-MM)", month) { month = it }
            Field("Montant mensuel (€)", amount) { amount = it }
        }
    }
}

@Composable
internal fun ClientsSection(repository: CarnetRepository, clients: List<ClientEntity>, employers: List<EmployerEntity>) {
    val editingClient = remember { mutableStateOf<ClientEntity?>(null) }
    var creating by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { LabeledIconButton("Ajouter un client", Icons.Default.Add) { creating = true } }
        items(clients.size, key = { clients[it].id }) { index -> ClientItemContent(clients, index, employers, editingClient) }
    }
    if (creating || editingClient.value != null) {
        ClientDialog(repository, editingClient.value, employers) {
            creating = false
            editingClient.value = null
        }
    }
}

@Composable
private fun ClientDialog(repository: CarnetRepository, editing: ClientEntity?, employers: List<EmployerEntity>, close: () -> Unit) {
    var employerIndex by remember { mutableIntStateOf(employers.indexOfFirst { it.id == editing?.employerId }.coerceAtLeast(0)) }
    var name by remember { mutableStateOf(editing?.name.orEmpty()) }
    var address by remember { mutableStateOf(editing?.address.orEmpty()) }
    var active by remember { mutableStateOf(editing?.active ?: true) }
    var picking by remember { mutableStateOf(false) }
    var deleteRefused by remember { mutableStateOf(false) }
    FormDialog(if (editing == null) "Nouveau client" else "Modifier le client", close, {
        val employer = employers.getOrNull(employerIndex) ?: throw IllegalArgumentException("Ajoutez d’abord une société.")
        repository.save(
            ClientEntity(editing?.id ?: UUID.randomUUID().toString(), employer.id, name.trim(), address.trim(), editing?.longitude, editing?.latitude, active),
        )
        close()
    }) {
        OutlinedButton(onClick = { picking = true }, modifier = Modifier.fillMaxWidth()) {
            Text(employers.getOrNull(employerIndex)?.let { "Société : ${it.name}" } ?: "Choisir une société")
        }
        Field("Nom", name) { name = it }
        Field("Adresse", address) { address = it }
        CheckRow("Actif", active) { active = it }
        if (editing != null) {
            val scope = rememberCoroutineScope()
            LabeledIconButton("Supprimer le client", Icons.Default.Delete, destructive = true) {
                scope.launch { if (repository.deleteClientIfUnused(editing.id)) close() else deleteRefused = true }
            }
            if (deleteRefused) Text("Ce client est utilisé par une tournée ou une planification : il ne peut pas être supprimé.", color = Danger)
        }
    }
    if (picking) PlannerPicker("Société", employers.map(EmployerEntity::name), { picking = false }) {
        employerIndex = it
        picking = false
    }
}

@Composable
internal fun VehiclesSection(repository: CarnetRepository, vehicles: List<VehicleEntity>) {
    val editing = remember { mutableStateOf<VehicleEntity?>(null) }
    var creating by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { LabeledIconButton("Ajouter un véhicule", Icons.Default.Add) { creating = true } }
        items(vehicles.size, key = { vehicles[it].id }) { index ->
            val vehicle = vehicles[index]
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(vehicle.label, fontWeight = FontWeight.Bold)
                        Text("${vehicle.category} · ${vehicle.fiscalPower} CV · depuis le ${vehicle.effectiveFrom}")
                        if (!vehicle.active) Text("Inactif")
                    }
                    LabeledIconButton("Modifier le véhicule", Icons.Default.Edit) { editing.value = vehicle }
                }
            }
        }
    }
    if (creating || editing.value != null) VehicleDialog(repository, editing) { creating = false }
}

@Composable
private fun VehicleDialog(repository: CarnetRepository, editingState: MutableState<VehicleEntity?>, onClosed: () -> Unit) {
    val editing = editingState.value
    val close = { editingState.value = null; onClosed() }
    var label by remember { mutableStateOf(editing?.label.orEmpty()) }
    var category by remember { mutableStateOf(editing?.category ?: "Voiture") }
    var power by remember { mutableStateOf(editing?.fiscalPower?.toString().orEmpty()) }
    var effectiveFrom by remember { mutableStateOf(LocalDate.now().toString()) }
    var active by remember { mutableStateOf(editing?.active ?: true) }
    FormDialog(if (editing == null) "Nouveau véhicule" else "Modifier le véhicule", close, {
        // A change is a new dated row; saveDatedVehicle keeps the old one for the tours before it.
        val value = VehicleEntity(UUID.randomUUID().toString(), label.trim(), category.trim(), power.toIntOrNull() ?: 0, active, effectiveFrom.trim())
        repository.saveDatedVehicle(value, editing?.id)
        close()
    }) {
        Field("Libellé", label) { label = it }
        Field("Catégorie (ex. Voiture électrique)", category) { category = it }
        Field("Puissance fiscale (CV)", power) { power = it.filter(Char::isDigit).take(2) }
        DatePickerField("Applicable à partir du", effectiveFrom, { effectiveFrom = it }, Modifier.fillMaxWidth())
        CheckRow("Actif", active) { active = it }
    }
}

@Composable
internal fun HomeSection(repository: CarnetRepository, homeAddresses: List<HomeAddressEntity>) {
    var adding by remember { mutableStateOf(false) }
    val today = LocalDate.now().toString()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Domicile applicable aujourd’hui : ${homeAddressForDate(homeAddresses, today)?.address ?: "aucun"}")
            LabeledIconButton("Ajouter un domicile", Icons.Default.Add) { adding = true }
        }
        items(homeAddresses.size, key = { homeAddresses[it].id }) { index ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Depuis le ${homeAddresses[index].effectiveFrom}", fontWeight = FontWeight.Bold)
                    Text(homeAddresses[index].address)
                }
            }
        }
    }
    if (adding) {
        var effectiveFrom by remember { mutableStateOf(today) }
        var address by remember { mutableStateOf("") }
        FormDialog("Nouveau domicile", { adding = false }, {
            repository.save(HomeAddressEntity(UUID.randomUUID().toString(), requireDate(effectiveFrom.trim()), address.trim()))
            adding = false
        }) {
            DatePickerField("Applicable à partir du", effectiveFrom, { effectiveFrom = it }, Modifier.fillMaxWidth())
            Field("Adresse", address) { address = it }
        }
    }
}
