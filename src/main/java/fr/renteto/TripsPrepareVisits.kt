package fr.renteto

import fr.renteto.data.ClientEntity
import fr.renteto.data.HomeAddressEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.domain.VisitOccurrence

/**
 * Holds the screen state so prepareVisits can be passed as one (List<VisitOccurrence>) -> Unit.
 */
private class PrepareVisitsHandler(
    private val days: List<TravelDayEntity>,
    private val vehicles: List<VehicleEntity>,
    private val homeAddresses: List<HomeAddressEntity>,
    private val legs: List<TravelLegEntity>,
    private val onYearChange: (Int) -> Unit,
    private val saveError: androidx.compose.runtime.MutableState<String>,
    private val clients: List<ClientEntity>,
    private val preparedLegs: androidx.compose.runtime.MutableState<List<TravelLegEntity>?>,
    private val editingDay: androidx.compose.runtime.MutableState<TravelDayEntity?>,
    private val tourView: androidx.compose.runtime.MutableState<String>,
    private val showDialog: androidx.compose.runtime.MutableState<Boolean>,
) : (List<VisitOccurrence>) -> Unit {
    override fun invoke(visits: List<VisitOccurrence>) {
        // Arguments are positional, and saveError and tourView share the type
        // MutableState<String>, so swapping them would still compile.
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
