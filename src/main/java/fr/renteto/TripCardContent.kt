/*
 * Draws one travel day as a card: its date, a duplicate warning, a route summary, the declared
 * distance with the reason, the closed or draft status, and three action buttons. The class keeps
 * no state of its own. It holds the day, its legs and MutableState holders owned by the caller,
 * and each button hands the day and some of those holders to an action object. Content extends
 * ColumnScope, so it can only be called from inside a Column's content.
 */
package fr.renteto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity

/**
 * The state holders are shared with the caller, so anything the actions write to them is seen
 * outside this card.
 */
internal class TripCardContent(
        private val day: TravelDayEntity,
        private val duplicated: Boolean,
        private val dayLegs: List<TravelLegEntity>,
        private val detailedDayState: MutableState<TravelDayEntity?>,
        private val deletingDayState: MutableState<TravelDayEntity?>,
        private val tourViewState: MutableState<String>,
        private val editingDayState: MutableState<TravelDayEntity?>,
        private val preparedLegsState: MutableState<List<TravelLegEntity>?>,
        private val showDialogState: MutableState<Boolean>
) {
        @Composable
        fun ColumnScope.Content() {

            Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.padding(16.dp)
            ) {
                Text(day.date, fontWeight = FontWeight.Bold)
                // The warning comes only from the duplicated flag passed in; the card does no
                // duplicate check itself.
                if (duplicated) Text(
                        "Doublon à corriger",
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                )
                // With no legs the summary falls back to the day's own departure and destination.
                if (dayLegs.isEmpty()) Text("${day.departure} → ${day.destination}")
                else {
                    // The lambda is remembered without keys, so the same instance is reused across
                    // recompositions. The summary starts with the first leg's departure and then
                    // lists every leg's destination, so legs A→B and B→C give "A → B → C".
                    val legSummary = remember<(TravelLegEntity) -> CharSequence> { { it.destination } }
                    Text(
                            "${dayLegs.first().departure} → " +
                                    dayLegs.joinToString(" → ", transform = legSummary)
                    )
                    // The count covers every leg in dayLegs, for example 2 for the legs above.
                    Text("${dayLegs.size} étape(s)")
                }
                Text(
                        "${formatKm(day.declaredKilometers)} · ${day.reason}"
                )
                // Only closed days show a version number; every other day reads as a draft.
                Text(
                        if (day.closed) "Clôturée · version ${day.version}"
                        else "Brouillon"
                )
                Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier
                ) {
                    LabeledIconButton(
                            "Détails",
                            Icons.Default.Info,
                            onClick = remember(day) { TripsDetailedDayAction(day, detailedDayState) }
                    )
                    LabeledIconButton(
                            "Supprimer cette tournée",
                            Icons.Default.Delete,
                            destructive = true,
                            onClick = remember(day) { TripsDeleteDayAction(day, deletingDayState) }
                    )
                    LabeledIconButton(
                            description = "Modifier cette tournée",
                            icon = Icons.Default.Edit,
                            // The dialog opens in draft mode with this day, without earlier
                            // prepared legs.
                            onClick = remember(day) {
                                TripsEditDayAction(day, tourViewState, editingDayState, preparedLegsState, showDialogState)
                            }
                    )
                }
            }
        }
}
