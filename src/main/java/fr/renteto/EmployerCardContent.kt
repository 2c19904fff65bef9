/*
 * Draws the body of one employer card: the name, the latest monthly allowance and two buttons. The
 * buttons only write the employer into state holders owned by the caller, and the edit button also
 * sets the dialog flag, so code reading those holders can react.
 */
package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity

@Composable
internal fun ColumnScope.EmployerCardContent(
    employer: EmployerEntity,
    allowances: List<MonthlyAllowanceEntity>,
    editingEmployer: MutableState<EmployerEntity?>,
    employerDialogOpen: MutableState<Boolean>,
    allowanceEmployer: MutableState<EmployerEntity?>,
) {
    // Most recent allowance of this employer, by month
    val current = allowances.filter { it.employerId == employer.id }.maxByOrNull { it.month }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(employer.name, fontWeight = FontWeight.Bold)
        // When no allowance has this employer's id, current is null and the fallback text shows;
        // otherwise formatMoney formats the amount in cents, followed by its month.
        Text(current?.let { "Indemnité mensuelle : ${formatMoney(it.amountInCents)} depuis ${it.month}" } ?: "Aucune indemnité mensuelle")
        Row(verticalAlignment = Alignment.Top) {
            // remember keyed on employer keeps one click lambda per employer across
            // recompositions; it fills editingEmployer and then sets employerDialogOpen to true.
            LabeledIconButton("Modifier la société", Icons.Default.Edit,
                onClick = remember(employer) { { editingEmployer.value = employer; employerDialogOpen.value = true } },
            )
            // The label depends on whether an allowance exists; the click sets only
            // allowanceEmployer and leaves employerDialogOpen as it is.
            LabeledIconButton(if (current == null) "Définir l’indemnité" else "Modifier l’indemnité à partir d’un mois", Icons.Default.Refresh,
                onClick = remember(employer) { { allowanceEmployer.value = employer } },
            )
        }
    }
}
