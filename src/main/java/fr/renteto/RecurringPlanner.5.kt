package fr.renteto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.renteto.domain.VisitFrequency
import fr.renteto.domain.VisitRule

// Small state readers and writers used by the visit rule dialog, plus the dialog's title text.

private fun readIntFirst(state: MutableIntState): Int = state.intValue
/**
 * Reads intValue like readIntFirst, which avoids boxing the Int.
 */
private fun readIntSecond(state: MutableIntState): Int = state.intValue

/**
 * Reading value during composition subscribes the caller, so it recomposes whenever this state
 * changes.
 */
private fun readStringState1(state: MutableState<String>): String = state.value
private fun readStringState2(state: MutableState<String>): String = state.value
private fun readFrequencyState(state: MutableState<VisitFrequency>): VisitFrequency = state.value
private fun readStringState3(state: MutableState<String>): String = state.value
private fun readStringState4(state: MutableState<String>): String = state.value
private fun readStringState5(state: MutableState<String>): String = state.value
private fun readListState(state: MutableState<List<String>>): List<String> = state.value
private fun readIntSetState(state: MutableState<Set<Int>>): Set<Int> = state.value
private fun readFlagState1(state: MutableState<Boolean>): Boolean = state.value
/**
 * Assigning value notifies every composition that read this state, so the dialog redraws with the
 * new flag.
 */
private fun writeFlagState1(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagState2(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagState2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagState3(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagState3(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStringState6(state: MutableState<String>): String = state.value

/**
 * A null rule means a new visit is being planned and any other rule is being edited, so the title
 * follows whichever rule the dialog receives.
 */
@Composable
private fun VisitRuleDialogTitle(rule: VisitRule?) { Text(if (rule == null) "Planifier un déplacement" else "Modifier la planification") }
