/*
 * Bundles one month's travel days, their legs keyed per day by a string, the month and year
 * kilometre totals, and a directory of legs.
 */
package fr.renteto

import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity

data class MonthlyReportData(
    val monthDays: List<TravelDayEntity>,
    val legsByDay: Map<String, List<TravelLegEntity>>,
    val monthTotalKilometers: Double,
    val yearTotalKilometers: Double,
    val directory: List<TravelLegEntity>,
)
