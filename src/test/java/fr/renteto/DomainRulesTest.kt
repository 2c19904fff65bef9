/*
 * Calls the domain functions directly with fixed inputs and asserts exact results, including
 * amounts in cents. A refused input is expected to throw IllegalArgumentException. Visit cases
 * share one weekly rule: Mondays and Wednesdays, every second week from 2026-01-05, at 09:00 and
 * 14:00.
 */
package fr.renteto

import fr.renteto.domain.AllowanceType
import fr.renteto.domain.DayStatus
import fr.renteto.domain.EmployerAllowance
import fr.renteto.domain.Kilometers
import fr.renteto.domain.MonthlyEmployerAllowance
import fr.renteto.domain.TaxTreatment
import fr.renteto.domain.TravelDay
import fr.renteto.domain.TripLeg
import fr.renteto.domain.VehicleEnergy
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.VisitRule
import fr.renteto.domain.cancelVisit
import fr.renteto.domain.employerExpenseBalance
import fr.renteto.domain.mileageAllowance
import fr.renteto.domain.mileageScale
import fr.renteto.domain.nextVisit
import fr.renteto.domain.pendingVisits
import fr.renteto.domain.returnViaHomeFlags
import fr.renteto.domain.summarizeAllowances
import fr.renteto.domain.validateVisitRule
import fr.renteto.domain.visitConflict
import fr.renteto.domain.visitsOnDate
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The domain rules as public calls. */
class DomainRulesTest {
    /**
     * Every refusal in these rules takes the form of IllegalArgumentException, and any other
     * outcome fails the test.
     */
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { block() }

    @Test
    fun mileageAllowanceBandsPowersAndElectricUplift() {
        // 318_000 cents over 5000 km comes to 63.6 cents per km.
        assertEquals(318_000L, mileageAllowance(2025, 5000.0, 5, VehicleEnergy.OTHER))
        assertEquals(496_500L, mileageAllowance(2025, 10000.0, 5, VehicleEnergy.OTHER))
        // At 20001 km, 7 CV and 11 CV give the same amount, so powers above 7 are priced as 7.
        assertEquals(mileageAllowance(2025, 20001.0, 7, VehicleEnergy.OTHER), mileageAllowance(2025, 20001.0, 11, VehicleEnergy.OTHER))
        assertEquals(940_047L, mileageAllowance(2025, 20001.0, 9, VehicleEnergy.OTHER))
        // The electric case gives 100 km × 63.6 = 6360 cents × 1.2 = 7632, a 20 % uplift on the
        // same rate as at 5000 km.
        assertEquals(7_632L, mileageAllowance(2025, 100.0, 5, VehicleEnergy.ELECTRIC))
        refused { mileageAllowance(2025, -1.0, 5, VehicleEnergy.OTHER) }
        refused { mileageAllowance(2025, 1.0, 0, VehicleEnergy.OTHER) }
        // The 2025 scale is the one published in 2026, while the 2026 scale is still marked
        // provisional.
        assertEquals(2026, mileageScale(2025).publicationYear)
        assertTrue(mileageScale(2026).provisional)
    }

    @Test
    fun allowancesSummaryBalanceAndMonthlyAllowanceDate() {
        val exempt = EmployerAllowance("a", "e1", LocalDate.of(2026, 1, 31), 3_000, AllowanceType.FLAT_RATE, taxTreatment = TaxTreatment.EXEMPT_WITH_JUSTIFICATION, treatmentReason = "Barème")
        val taxable = MonthlyEmployerAllowance("e1", YearMonth.of(2028, 2), 9_000).asReceivedAllowance("b")
        // A monthly allowance is dated on the last day of its month, here 29 February in the leap
        // year 2028.
        assertEquals(LocalDate.of(2028, 2, 29), taxable.receivedOn)
        val other = taxable.copy(id = "c", employerId = "e2")
        val summary = listOf(exempt, taxable).summarizeAllowances()
        // 3_000 + 9_000 gives 12_000 received, and only the taxable 9_000 is added to taxable
        // income.
        assertEquals(12_000L, summary.receivedInCents)
        assertEquals(9_000L, summary.addToTaxableIncomeInCents)
        // The allowance for e2 is left out, and e1's 12_000 exceeds 10_000 of expenses, yet the
        // remainder shows 0 and never goes below it.
        val balance = employerExpenseBalance("e1", 10_000, listOf(exempt, taxable, other))
        assertEquals(12_000L, balance.allowancesReceivedInCents)
        assertEquals(0L, balance.remainingExpensesAfterAllowancesInCents)
        // An exempt treatment with a blank reason is refused.
        refused { exempt.copy(treatmentReason = " ") }
        refused { MonthlyEmployerAllowance(" ", YearMonth.of(2028, 2), 1) }
        val exemptMonth = MonthlyEmployerAllowance("e1", YearMonth.of(2028, 2), 1, taxTreatment = TaxTreatment.EXEMPT_WITH_JUSTIFICATION, treatmentReason = "Barème")
        // The exemption reason is carried over when a monthly allowance is turned into a received
        // one.
        assertEquals("Barème", exemptMonth.asReceivedAllowance("d").treatmentReason)
    }

    @Test
    fun travelDayTripLegAndKilometersRefusals() {
        // The leg has a planned 10 km and an actual 12 km with a reason for the gap. Leaving the
        // reason out is refused.
        val leg = TripLeg("l", "e1", "Domicile", "Client", "Visite", Kilometers(10.0), Kilometers(12.0), "Déviation")
        // The day total sums the actual 12 km, not the planned 10.
        assertEquals(12.0, TravelDay("d", LocalDate.of(2026, 1, 2), "v", listOf(leg), DayStatus.DRAFT).totalDistance.value, 0.0)
        refused { TripLeg("l", "e1", "A", "B", "Visite", Kilometers(10.0), Kilometers(12.0)) }
        refused { Kilometers(Double.NaN) }
        // A closed day needs at least one leg, and a version must be at least 1.
        refused { TravelDay("d", LocalDate.of(2026, 1, 2), "v", emptyList(), DayStatus.CLOSED) }
        refused { TravelDay("d", LocalDate.of(2026, 1, 2), "v", emptyList(), DayStatus.DRAFT, version = 0) }
    }

    @Test
    fun csvCellsAndUpdateManifestChecks() {
        // A cell that starts with '=' gets a leading apostrophe and is quoted, so a spreadsheet
        // will not evaluate it as a formula.
        assertEquals("\"'=SUM(A1)\"", safeCsvCell("=SUM(A1)"))
        // Inner quotes are doubled and the newline becomes a space, so the value stays on one CSV
        // row.
        assertEquals("\"a \"\"b\"\" c\"", safeCsvCell("a \"b\"\nc"))
        val sha = "0".repeat(64)
        val apk = "https://carnet.example/Carnet-Kilometrique-Camille-v1.2.apk"
        // An offered code of 3 against an installed code of 2 gives an update, while an equal code
        // gives null.
        assertEquals(3, validateAvailableUpdate(3, "1.2", apk, sha, 2)!!.versionCode)
        assertNull(validateAvailableUpdate(2, "1.2", apk, sha, 2))
        refused { validateAvailableUpdate(3, "1.2", apk.replace("https", "http"), sha, 2) }
        refused { validateAvailableUpdate(3, "1.2", apk, sha.uppercase().replace('0', 'A'), 2) }
        // The version name has to agree with the one in the APK name, so 1.3 is refused where 1.2
        // is accepted.
        refused { validateAvailableUpdate(3, "1.3", apk, sha, 2) }
        // A manifest that names a different applicationId is refused.
        refused { parseAvailableUpdate("""{"applicationId":"autre","versionCode":3,"versionName":"1.2","apk":"$apk","sha256":"$sha"}""", 2) }
    }

    /**
     * 2026-01-05 is a Monday, so weekdays "1,3" mean Monday and Wednesday, and interval 2 means
     * every second week.
     */
    private val weekly = VisitRule("r", "c", "v", "2026-01-05", weekdays = "1,3", interval = 2, times = "09:00,14:00")

    @Test
    fun visitRuleRefusals() {
        validateVisitRule(weekly)
        refused { validateVisitRule(weekly.copy(clientId = "")) }
        // Dates must be ISO yyyy-MM-dd and must exist, so 30 February is refused for both the
        // start and the end.
        refused { validateVisitRule(weekly.copy(startDate = "5/1/2026")) }
        refused { validateVisitRule(weekly.copy(startDate = "2026-02-30")) }
        refused { validateVisitRule(weekly.copy(endDate = "2026-02-30")) }
        // An end date before the start date is refused.
        refused { validateVisitRule(weekly.copy(endDate = "2026-01-01")) }
        // Two times half an hour apart are refused.
        refused { validateVisitRule(weekly.copy(times = "09:00,09:30")) }
        refused { validateVisitRule(weekly.copy(times = "23:30")) }
        // An exclusion has to name an occurrence of the rule, and 10:00 is not one of its times.
        refused { validateVisitRule(weekly.copy(excluded = "2026-01-05T10:00")) }
    }

    @Test
    fun visitsOnDateForEachFrequency() {
        assertEquals(listOf("09:00", "14:00"), visitsOnDate(weekly, "2026-01-07").map { it.time })
        // 2026-01-12 falls in the week that interval 2 skips, and the 19th starts the next active
        // week.
        assertTrue(visitsOnDate(weekly, "2026-01-12").isEmpty())
        assertEquals(2, visitsOnDate(weekly, "2026-01-19").size)
        val daily = weekly.copy(frequency = "DAILY", times = "09:00")
        // Daily with interval 2 from the 5th gives the 7th but not the 8th.
        assertEquals(listOf(true, false), listOf("2026-01-07", "2026-01-08").map { visitsOnDate(daily, it).isNotEmpty() })
        val monthly = weekly.copy(frequency = "MONTHLY", interval = 1, startDate = "2026-01-31", times = "09:00")
        // A monthly rule starting on 31 January falls on 28 February, the last day of that month.
        assertEquals(1, visitsOnDate(monthly, "2026-02-28").size)
        val yearly = monthly.copy(frequency = "YEARLY", startDate = "2028-02-29")
        // A yearly rule from 29 February 2028 falls on 28 February in 2029.
        assertEquals(1, visitsOnDate(yearly, "2029-02-28").size)
        val once = monthly.copy(frequency = "ONCE")
        // A one-time rule happens only on its start date.
        assertTrue(visitsOnDate(once, "2026-02-28").isEmpty())
        assertEquals(listOf("14:00"), visitsOnDate(weekly.copy(excluded = "2026-01-07T09:00"), "2026-01-07").map { it.time })
        // An exclusion removes only its own time, while stoppedFrom at 09:00 ends the series from
        // that point, so the 14:00 visit goes too.
        assertTrue(visitsOnDate(weekly.copy(stoppedFrom = "2026-01-07T09:00"), "2026-01-07").isEmpty())
    }

    @Test
    fun nextVisitCancelAndConflicts() {
        val skipped = weekly.copy(excluded = "2026-01-07T14:00")
        // After 07T09:00, the excluded 14:00 and the skipped week lead to 19T09:00.
        assertEquals("2026-01-19T09:00", nextVisit(skipped, "2026-01-07T09:00")!!.key)
        val occurrence = VisitOccurrence(weekly, "2026-01-07", "09:00")
        // Cancelling one occurrence records it as excluded, while cancelling the series sets
        // stoppedFrom.
        assertEquals("2026-01-07T09:00", cancelVisit(weekly, occurrence, false).excluded)
        assertEquals("2026-01-07T09:00", cancelVisit(weekly, occurrence, true).stoppedFrom)
        // Cancelling an occurrence that is already excluded is refused.
        refused { cancelVisit(cancelVisit(weekly, occurrence, false), occurrence, false) }
        val other = VisitOccurrence(weekly.copy(id = "s", vehicleId = "w"), "2026-01-07", "10:00")
        // Occurrences on one day that use two vehicles conflict, whatever their times.
        assertEquals("Une tournée ne peut utiliser qu’un véhicule.", visitConflict(listOf(occurrence, other)))
        assertTrue(visitConflict(listOf(occurrence, other.copy(time = "09:30", rule = other.rule.copy(vehicleId = "v"))))!!.startsWith("Les interventions se chevauchent"))
        // With the same vehicle, 09:30 overlaps the 09:00 visit but 10:00 does not.
        assertNull(visitConflict(listOf(occurrence, VisitOccurrence(weekly, "2026-01-07", "10:00"))))
        // Occurrences whose ids are in the given set are left out, so only 14:00 is still pending.
        assertEquals(listOf("14:00"), pendingVisits(listOf(weekly), "2026-01-07", setOf(occurrence.id)).map { it.time })
        // For a, a, b only the second entry is flagged.
        assertEquals(listOf(false, true, false), returnViaHomeFlags(listOf("a", "a", "b")))
    }
}
