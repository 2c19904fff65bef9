/*
 * Shows one vehicle's yearly kilometres and mileage allowance, counting the days of every vehicle
 * in its calculation group.
 */
package fr.renteto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.VehicleEntity
import fr.renteto.domain.VehicleEnergy
import fr.renteto.domain.mileageAllowance

@Composable
internal fun LazyItemScope.SummaryVehicleItem(
    items: List<VehicleEntity>,
    vehicles: List<VehicleEntity>,
    yearDays: List<TravelDayEntity>,
    year: Int,
    i: Int,
) {
    val vehicle = items[i]
    // A vehicle with no calculationId groups under its own id. If A and B both have calculationId
    // A, both add to the same total.
    val calc = vehicle.calculationId ?: vehicle.id
    val family = vehicles.filter { (it.calculationId ?: it.id) == calc }
    val ids = family.map { it.id }
    val km = yearDays.filter { it.vehicleId in ids }.sumOf { it.declaredKilometers }
    // Only a category containing that word, in any case, counts as electric.
    val energy = if (vehicle.category.contains("électrique", ignoreCase = true)) VehicleEnergy.ELECTRIC else VehicleEnergy.OTHER
    MetricCard("${vehicle.label} · ${formatKm(km)}", formatMoney(mileageAllowance(year, km, vehicle.fiscalPower, energy)))
}
