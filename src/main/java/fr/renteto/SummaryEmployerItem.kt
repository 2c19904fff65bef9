/*
 * Draws one summary card for the employer at index i, with totals taken from the year's legs and
 * monthly allowances.
 */
package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity
import fr.renteto.data.TravelLegEntity

@Composable
internal fun LazyItemScope.SummaryEmployerItem(
    items: List<EmployerEntity>,
    yearLegs: List<TravelLegEntity>,
    yearAllowances: List<MonthlyAllowanceEntity>,
    i: Int,
) {
    val employer = items[i]
    // Adds up declaredKilometers over every leg whose employerId matches this employer, so an
    // employer with no legs shows zero.
    val km = yearLegs.filter { it.employerId == employer.id }.sumOf { it.declaredKilometers }
    // Allowances stay in whole cents until formatMoney gets them. For example, entries of 1500 and
    // 250 give 1750.
    val allowances = yearAllowances.filter { it.employerId == employer.id }.sumOf { it.amountInCents }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(employer.name, style = MaterialTheme.typography.titleMedium)
            EmployerStatus(employer)
            Divider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With equal weights, the two metric cards each take half the row.
                Box(Modifier.weight(1f)) {
                    MetricCard("Déplacements", formatKm(km))
                }
                Box(Modifier.weight(1f)) {
                    MetricCard("Indemnités", formatMoney(allowances))
                }
            }
        }
    }
}
