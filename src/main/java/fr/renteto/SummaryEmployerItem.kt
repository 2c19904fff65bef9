package fr.renteto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity
import fr.renteto.data.TravelLegEntity

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.SummaryEmployerItem(
    items: List<EmployerEntity>,
    yearLegs: List<TravelLegEntity>,
    yearAllowances: List<MonthlyAllowanceEntity>,
    i: Int,
) {
    val employer = items[i]
    // Totals count only rows whose employerId matches this employer. An employer with no legs or
    // allowances shows zero.
    val km = yearLegs.filter { it.employerId == employer.id }.sumOf { it.declaredKilometers }
    // Summed in cents and handed to formatMoney as cents.
    val allowances = yearAllowances.filter { it.employerId == employer.id }.sumOf { it.amountInCents }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
            androidx.compose.material3.Text(employer.name, style = MaterialTheme.typography.titleMedium)
            EmployerStatus(employer)
            androidx.compose.material3.Divider()
            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row into two halves, one per metric.
                androidx.compose.foundation.layout.Box(Modifier.weight(1f)) {
                    MetricCard("Déplacements", formatKm(km))
                }
                androidx.compose.foundation.layout.Box(Modifier.weight(1f)) {
                    MetricCard("Indemnités", formatMoney(allowances))
                }
            }
        }
    }
}
