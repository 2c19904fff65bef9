/*
 * Groups one list per entity type as a single value; recurringVisits defaults to empty, so callers
 * may leave it out.
 */
package fr.renteto.data

data class CarnetSnapshot(
    val settings: List<AppSettingsEntity>,
    val homeAddresses: List<HomeAddressEntity>,
    val employers: List<EmployerEntity>,
    val clients: List<ClientEntity>,
    val vehicles: List<VehicleEntity>,
    val travelDays: List<TravelDayEntity>,
    val travelLegs: List<TravelLegEntity>,
    val allowances: List<MonthlyAllowanceEntity>,
    val recurringVisits: List<RecurringVisitEntity> = emptyList()
)
