/*
 * Turns a selection of visit occurrences into a draft tour and opens the tour dialog.
 * PrepareVisitsHandler holds the screen's lists and shared states and passes each call on to
 * prepareVisits. prepareVisits writes its result into those states, or sets saveError when no home
 * or vehicle applies. Every leg is built for the first visit's date.
 */
package fr.renteto

import androidx.compose.runtime.MutableState
import fr.renteto.data.ClientEntity
import fr.renteto.data.HomeAddressEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.data.homeAddressForDate
import fr.renteto.data.vehicleForDate
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.returnViaHomeFlags
import java.time.Instant
import java.util.UUID

internal class PrepareVisitsHandler(
    private val days: List<TravelDayEntity>,
    private val vehicles: List<VehicleEntity>,
    private val homeAddresses: List<HomeAddressEntity>,
    private val legs: List<TravelLegEntity>,
    private val onYearChange: (Int) -> Unit,
    private val saveError: MutableState<String>,
    private val clients: List<ClientEntity>,
    private val preparedLegs: MutableState<List<TravelLegEntity>?>,
    private val editingDay: MutableState<TravelDayEntity?>,
    private val tourView: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
) : (List<VisitOccurrence>) -> Unit {
    override fun invoke(visits: List<VisitOccurrence>) {
        prepareVisits(
            days,
            vehicles,
            homeAddresses,
            legs,
            onYearChange,
            saveError,
            clients,
            preparedLegs,
            editingDay,
            tourView,
            showDialog,
            visits
        )
    }
}

/**
 * Fills the tour dialog with the passages of one date: home → each client in time order → home,
 * with a return via home between two passages at the same client. On a date that already has a
 * tour, the passages are added after its legs, before the return home. Distances stay empty: the
 * user types them.
 */
internal fun prepareVisits(
    days: List<TravelDayEntity>,
    vehicles: List<VehicleEntity>,
    homeAddresses: List<HomeAddressEntity>,
    legs: List<TravelLegEntity>,
    onYearChange: (Int) -> Unit,
    saveError: MutableState<String>,
    clients: List<ClientEntity>,
    preparedLegs: MutableState<List<TravelLegEntity>?>,
    editingDay: MutableState<TravelDayEntity?>,
    tourView: MutableState<String>,
    showDialog: MutableState<Boolean>,
    visits: List<VisitOccurrence>,
) {
    // An empty selection returns without changing any state.
    val date = visits.firstOrNull()?.date ?: return
    val home = homeAddressForDate(homeAddresses, date)
    val vehicle = vehicleForDate(vehicles, date)
    // Home is checked first, so when both are missing only the home message is set.
    if (home == null || vehicle == null) {
        saveError.value = if (home == null) "Aucun domicile applicable à cette date." else "Aucun véhicule applicable à cette date."
        return
    }
    val existing = days.firstOrNull { it.date == date }
    // Reusing an existing day's id finds its legs and attaches the new ones to it. A new day gets
    // a fresh id, so nothing is kept.
    val dayId = existing?.id ?: UUID.randomUUID().toString()
    // Only legs with a client are kept. This drops the old return home, which is rebuilt at the
    // end.
    val kept = legsOfDay(legs, dayId).filter { it.clientId != null }
    // Sorting by time and then id gives a fixed order to visits at the same time.
    val sorted = visits.sortedWith(compareBy({ it.time }, { it.id }))
    // first throws NoSuchElementException when a visit's client is absent from clients.
    val visitClients = sorted.map { visit -> clients.first { it.id == visit.rule.clientId } }
    // The flags are computed over the kept and new client ids together, so a repeat across the
    // boundary counts. The kept part is then dropped, so index i matches sorted visit i. For
    // example, kept [A] with visits [A, B] uses [A, A, B] and keeps the last two flags.
    val viaHome = returnViaHomeFlags(kept.mapNotNull { it.clientId } + visitClients.map { it.id }).drop(kept.size)
    // The first new leg leaves from the last kept destination, or from home when nothing is kept.
    var previous = kept.lastOrNull()?.let { it.destination to it.destinationAddress } ?: ("Domicile" to home.address)
    // Each also call moves previous to this client, so the next leg departs from it.
    val added = sorted.mapIndexed { index, visit ->
        val client = visitClients[index]
        TravelLegEntity(
            id = UUID.randomUUID().toString(), travelDayId = dayId, position = kept.size + index,
            clientId = client.id, employerId = client.employerId,
            departure = previous.first, departureAddress = previous.second,
            destination = client.name, destinationAddress = client.address, reason = "Visite",
            calculatedKilometers = 0.0, declaredKilometers = 0.0, adjustmentReason = null,
            visitOccurrenceId = visit.id, visitTime = visit.time, visitDurationMinutes = visit.rule.durationMinutes,
            viaHomeBefore = viaHome[index],
        ).also { previous = client.name to client.address }
    }
    // The return leg comes after every other leg and is billed to the last visit's employer.
    val back = TravelLegEntity(
        id = UUID.randomUUID().toString(), travelDayId = dayId, position = kept.size + added.size,
        clientId = null, employerId = visitClients.last().employerId,
        departure = previous.first, departureAddress = previous.second,
        destination = "Domicile", destinationAddress = home.address, reason = "Retour au domicile",
        calculatedKilometers = 0.0, declaredKilometers = 0.0, adjustmentReason = null,
    )
    saveError.value = ""
    // An existing day is reused as it is. A new day starts at version 1, open, with zero costs and
    // the first visit's employer.
    editingDay.value = existing ?: TravelDayEntity(
        id = dayId, date = date, employerId = visitClients.first().employerId, vehicleId = vehicle.id,
        departure = "Domicile", departureAddress = home.address, destination = "Domicile", destinationAddress = home.address,
        reason = "Tournée", calculatedKilometers = 0.0, declaredKilometers = 0.0, adjustmentReason = null,
        tollsInCents = 0, parkingInCents = 0, closed = false, version = 1, createdAt = Instant.now().toString(),
    )
    // New positions continue from kept.size. For example, two kept legs and three visits give
    // positions 2, 3 and 4, with 5 for the return.
    preparedLegs.value = kept + added + back
    tourView.value = "draft"
    // The year comes from the first four characters of the date string.
    onYearChange(date.take(4).toInt())
    // The dialog opens last, after every state it reads has been set.
    showDialog.value = true
}
