/*
 * Represents one dated, timed instance of a visit rule.
 */
package fr.renteto.domain

import java.time.LocalTime

data class VisitOccurrence(
    val rule: VisitRule,
    val date: String,
    val time: String,
) {
    val key: String get() = "${date}T$time"
    val id: String get() = "${rule.id}/$key"
    /**
     * An end exactly at midnight, such as 23:30 plus 30 minutes, shows as 24:00; later ends wrap
     * past midnight.
     */
    val endTime: String
        get() = if (LocalTime.parse(time).toSecondOfDay() / 60 + rule.durationMinutes == 1_440) "24:00"
        else LocalTime.parse(time).plusMinutes(rule.durationMinutes.toLong()).toString()
}
