/*
 * Helpers that pick the record in effect on a date or month from lists of dated entities, and
 * check travel days for a clashing date.
 */
package fr.renteto.data

import java.time.YearMonth

/**
 * Returns the address with the greatest effectiveFrom not after date, or null if all start later
 * or the list is empty.
 */
fun homeAddressForDate(
    addresses: List<HomeAddressEntity>,
    date: String,
): HomeAddressEntity? = addresses
    .filter { it.effectiveFrom <= date }
    .maxByOrNull { it.effectiveFrom }

/**
 * Inactive vehicles are skipped, and when two share the latest effectiveFrom the smaller id wins.
 */
fun vehicleForDate(vehicles: List<VehicleEntity>, date: String): VehicleEntity? =
    vehicles.filter { it.active && it.effectiveFrom <= date }
        .sortedWith(compareByDescending<VehicleEntity> { it.effectiveFrom }.thenBy { it.id })
        .firstOrNull()

/**
 * excludedId lets an edited day keep its own date without clashing with itself.
 */
fun isTravelDateAvailable(
    days: List<TravelDayEntity>,
    date: String,
    excludedId: String? = null,
): Boolean = days.none { it.date == date && it.id != excludedId }

// For each employer and each month of the year, applies the latest allowance change effective on or before that month.
fun allowanceMonthsForYear(
    changes: List<MonthlyAllowanceEntity>,
    year: Int,
): List<MonthlyAllowanceEntity> {
    // Changes whose month does not parse are dropped silently.
    val parsed = changes.mapNotNull { entity ->
        runCatching { YearMonth.parse(entity.month) }.getOrNull()?.let { it to entity }
    }
    return changes.map { it.employerId }.distinct().flatMap { employerId ->
        val employerChanges = parsed.filter { it.second.employerId == employerId }.sortedBy { it.first }
        (1..12).mapNotNull { monthNumber ->
            val month = YearMonth.of(year, monthNumber)
            // Changes in month 3 and month 7 yield nothing for months 1–2, the month-3 change for
            // 3–6 and the month-7 change for 7–12, each with id
            // "<employerId>-<yyyy-MM>-effective".
            employerChanges.lastOrNull { it.first <= month }?.second?.copy(
                id = "$employerId-${month}-effective",
                month = month.toString(),
            )
        }
    }
}
