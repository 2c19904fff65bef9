/*
 * Describes the mileage scale for an income year and computes a kilometric allowance in cents from
 * distance, fiscal power and energy; the deprecated wrapper forwards to the computation with a
 * fixed year.
 */
package fr.renteto.domain

import kotlin.math.roundToLong

fun mileageScale(incomeYear: Int): MileageScale =
    if (incomeYear <= 2025) {
        MileageScale(
            incomeYear = incomeYear,
            publicationYear = incomeYear + 1,
            provisional = false,
        )
    } else {
        MileageScale(
            incomeYear = incomeYear,
            publicationYear = null,
            provisional = true,
        )
    }

/**
 * Indemnité kilométrique en centimes selon la puissance fiscale et la distance,
 * majorée de 20 % pour les véhicules électriques.
 */
internal fun mileageAllowance(
    incomeYear: Int,
    kilometers: Double,
    fiscalPower: Int,
    energy: VehicleEnergy,
): Long {
    mileageScale(incomeYear)
    // NaN, infinite or negative distances and a power of zero or less throw before any rate
    // lookup.
    require(kilometers.isFinite() && kilometers >= 0)
    require(fiscalPower > 0)

    // Powers above 7 use the row for 7, so a power of 9 gets the 7 rates.
    val power = fiscalPower.coerceAtMost(7)
    val (firstRate, secondRate, secondConstant) = when (power) {
        1, 2, 3 -> Triple(0.529, 0.316, 1065.0)
        4 -> Triple(0.606, 0.34, 1330.0)
        5 -> Triple(0.636, 0.357, 1395.0)
        6 -> Triple(0.665, 0.374, 1457.0)
        else -> Triple(0.697, 0.394, 1515.0)
    }
    // In the middle band the constant is added, so power 4 at 10000 km gives 3400 + 1330 = 4730.
    val amount = when {
        kilometers <= 5000 -> kilometers * firstRate
        kilometers <= 20000 -> kilometers * secondRate + secondConstant
        else -> kilometers * when (power) {
            1, 2, 3 -> 0.37
            4 -> 0.407
            5 -> 0.427
            6 -> 0.447
            else -> 0.47
        }
    }
    // Electric vehicles get 20 % more: power 5 at 3000 km gives 1908.0, then 2289.6, returned as
    // 228960 cents.
    val adjusted = if (energy == VehicleEnergy.ELECTRIC) amount * 1.2 else amount
    return (adjusted * 100).roundToLong()
}

/**
 * Forwards with incomeYear fixed at 2025.
 */
@Deprecated("Utiliser mileageAllowance avec l'année de revenus")
fun mileageAllowance2026(
    kilometers: Double,
    fiscalPower: Int,
    energy: VehicleEnergy,
): Long = mileageAllowance(
    incomeYear = 2025,
    kilometers = kilometers,
    fiscalPower = fiscalPower,
    energy = energy,
)
