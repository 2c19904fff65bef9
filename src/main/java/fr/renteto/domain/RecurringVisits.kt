/*
 * Validates, expands and edits recurring visit rules whose fields are stored as strings:
 * comma-separated times, weekdays and occurrence keys of the form "date T time". validateVisitRule
 * fixes the formats that the other functions then parse without further checks. visitsOnDate
 * decides which visits a date produces, and nextVisit, cancelVisit and pendingVisits all go
 * through it, so exclusions and the stoppedFrom cutoff apply everywhere. Dates, times and keys are
 * compared as strings, which matches chronological order only because every part has a fixed
 * width. visitConflict checks one day's list of occurrences.
 */
package fr.renteto.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Throws IllegalArgumentException at the first failed check, so later steps can rely on what
 * earlier ones checked.
 */
fun validateVisitRule(rule: VisitRule) {
    require(
        rule.id.isNotBlank() && '/' !in rule.id && rule.clientId.isNotBlank() &&
            rule.vehicleId.isNotBlank(),
    ) { "Client et véhicule obligatoires." }
    require(rule.startDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
        "Date au format AAAA-MM-JJ."
    }
    // The regex alone would accept a date such as 2024-02-30, so parsing is still needed.
    val start = runCatching { LocalDate.parse(rule.startDate) }.getOrNull() ?: throw IllegalArgumentException("Date invalide.")
    // Four-digit years keep the string comparison with endDate in visitsOnDate chronological.
    require(start.year in 1900..9999) { "Date hors limites." }
    rule.endDate?.let {
        require(it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        val end = runCatching { LocalDate.parse(it) }.getOrNull() ?: throw IllegalArgumentException("Date invalide.")
        require(end >= start && end.year <= 9999) { "La fin doit suivre le début." }
    }
    // valueOf throws IllegalArgumentException for an unknown frequency name, the same exception
    // type that require throws.
    VisitFrequency.valueOf(rule.frequency)
    require(rule.interval in 1..999) { "Intervalle : 1 à 999." }
    require(rule.durationMinutes in 1..1440) { "Durée : 1 à 1440 minutes." }
    // split never returns an empty list; an empty string gives [""], which then fails the HH:MM
    // check.
    val times = rule.times.split(',')
    require(times.size in 1..24 && times.distinct().size == times.size) {
        "De 1 à 24 horaires distincts."
    }
    val ranges = times.map {
        require(it.matches(Regex("\\d{2}:\\d{2}"))) { "Horaires au format HH:MM." }
        val t = runCatching { LocalTime.parse(it) }.getOrNull() ?: throw IllegalArgumentException("Horaire invalide.")
        // Converts to minutes since midnight, e.g. "09:30" gives 570.
        t.toSecondOfDay() / 60
    }.sorted()
    // For example, 23:00 (1380) plus 90 minutes gives 1470, which is over 1440, so the rule is
    // rejected.
    require(ranges.last() + rule.durationMinutes <= 24 * 60) {
        "Une intervention doit finir le même jour."
    }
    // Because the list is sorted, checking neighbours is enough; 09:00 and 10:00 with 60 minutes
    // pass (600 <= 600), so back-to-back visits are allowed.
    ranges.zipWithNext().forEach { (first, next) ->
        require(first + rule.durationMinutes <= next) { "Les plages horaires se chevauchent." }
    }
    // toInt throws NumberFormatException, a subclass of IllegalArgumentException, for a
    // non-numeric entry; 1 is Monday.
    val weekdays = rule.weekdays.split(',').map(String::toInt)
    require(weekdays.isNotEmpty() && weekdays.distinct().size == weekdays.size &&
        weekdays.all { it in 1..7 },
    ) { "Choisissez les jours de la semaine." }
    // Empty entries are dropped, so an empty string means no exclusions.
    rule.excluded.split(',').filter(String::isNotEmpty).forEach {
        validateKey(start, times, it)
    }
    rule.stoppedFrom?.let { validateKey(start, times, it) }
}

/** Checks an occurrence key "date T time": well formed, not before the start, at a planned time. */
private fun validateKey(start: LocalDate, times: List<String>, key: String) {
    require(key.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")))
    // A failed parse gives null, and "== true" turns that into false.
    require(runCatching { LocalDate.parse(key.substringBefore('T')) }.getOrNull()?.let { it >= start } == true)
    // The time must exactly match one of the rule's time strings.
    require(key.substringAfter('T') in times)
}

/** Returns generated visits for one designated calendar date, never a range. */
fun visitsOnDate(rule: VisitRule, date: String): List<VisitOccurrence> {
    val target = LocalDate.parse(date)
    val start = LocalDate.parse(rule.startDate)
    // endDate is compared as text, which works because both strings are yyyy-MM-dd.
    if (target < start || rule.endDate?.let { date > it } == true) {
        return emptyList()
    }
    val active = when (VisitFrequency.valueOf(rule.frequency)) {
        VisitFrequency.ONCE -> target == start
        // With interval 3 and a start on the 1st, the 4th and the 7th are active.
        VisitFrequency.DAILY ->
            ChronoUnit.DAYS.between(start, target) % rule.interval == 0L
        // Counts weeks between the Mondays of both weeks, so every day of the start week is week
        // 0; the weekday number is matched as text.
        VisitFrequency.WEEKLY ->
            ChronoUnit.WEEKS.between(
                start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                target.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
            ) % rule.interval == 0L && target.dayOfWeek.value.toString() in rule.weekdays.split(',')
        // Clamps the day to the month length, so a monthly rule starting on 31 January gives the
        // last day of February and 30 April.
        VisitFrequency.MONTHLY ->
            ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(target)) %
                rule.interval == 0L &&
                target.dayOfMonth == minOf(start.dayOfMonth, target.lengthOfMonth())
        // The same clamp turns a 29 February start into 28 February in other years.
        VisitFrequency.YEARLY ->
            (target.year - start.year) % rule.interval == 0 &&
                target.month == start.month &&
                target.dayOfMonth == minOf(start.dayOfMonth, target.lengthOfMonth())
    }
    if (!active) return emptyList()
    // An empty exclusion string gives {""}, which matches no key.
    val excluded = rule.excluded.split(',').toSet()
    return rule.times.split(',').sorted().map { VisitOccurrence(rule, date, it) }
        .filterNot {
            // stoppedFrom removes that occurrence and every occurrence with a later key.
            it.key in excluded || (rule.stoppedFrom != null && it.key >= rule.stoppedFrom)
        }
}

/** Cancels one generated visit, or every visit from it onward when [future] is set. */
fun cancelVisit(rule: VisitRule, occurrence: VisitOccurrence, future: Boolean): VisitRule {
    // Rejects occurrences that the rule no longer produces, including ones already excluded or
    // stopped.
    require(occurrence.rule.id == rule.id &&
        visitsOnDate(rule, occurrence.date).any { it.id == occurrence.id },
    )
    return if (future) {
        // When a cutoff already exists, the earlier one is kept.
        rule.copy(stoppedFrom = listOfNotNull(rule.stoppedFrom, occurrence.key).minOrNull())
    } else {
        val excluded = rule.excluded.split(',').filter(String::isNotEmpty) + occurrence.key
        // Removing duplicates and sorting keep the stored string the same whatever the order of
        // cancellations.
        rule.copy(excluded = excluded.distinct().sorted().joinToString(","))
    }
}

/** Returns the next generated visit after the given key, if any exists. */
fun nextVisit(rule: VisitRule, afterKey: String): VisitOccurrence? {
    val from = LocalDate.parse(afterKey.substringBefore('T'))
    val start = LocalDate.parse(rule.startDate)
    // Includes the date of afterKey so later times on that same day can be found.
    val dates = sortedSetOf<LocalDate>(from)
    // Enough candidate periods to skip every excluded occurrence.
    val maxExceptionDates = rule.excluded.split(',').count(String::isNotEmpty) + 2
    // Index 0 is the period that contains from, rounded down, and each later index moves one
    // interval forward.
    repeat(maxExceptionDates + 1) { index ->
        when (VisitFrequency.valueOf(rule.frequency)) {
            VisitFrequency.ONCE -> dates.add(start)
            VisitFrequency.DAILY -> {
                // For a start on the 1st with interval 3 and from on the 8th, 7/3 gives 2, so the
                // candidates are the 7th, 10th, 13th, and so on; the 7th is removed later by the
                // key comparison.
                val periods =
                    maxOf(0L, ChronoUnit.DAYS.between(start, from)) / rule.interval + index
                dates.add(start.plusDays(periods * rule.interval))
            }
            VisitFrequency.WEEKLY -> {
                val first = start.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val periods =
                    maxOf(0L, ChronoUnit.WEEKS.between(first, from)) / rule.interval + index
                // Adds every chosen weekday of the candidate week by offsetting its Monday by
                // weekday minus 1 days.
                rule.weekdays.split(',').forEach { weekday ->
                    dates.add(first.plusWeeks(periods * rule.interval)
                        .plusDays(weekday.toLong() - 1))
                }
            }
            VisitFrequency.MONTHLY -> {
                val months =
                    maxOf(0L, ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(from))) /
                        rule.interval + index
                // plusMonths clamps to the end of the month, like the clamp in visitsOnDate.
                dates.add(start.plusMonths(months * rule.interval))
            }
            VisitFrequency.YEARLY -> {
                val years = maxOf(0, from.year - start.year) / rule.interval + index
                dates.add(start.plusYears(years.toLong() * rule.interval))
            }
        }
    }
    // The sorted set gives ascending dates; visitsOnDate drops dates that are not active, and the
    // first key after afterKey is returned. Years after 9999 are skipped because their toString is
    // no longer yyyy-MM-dd.
    return dates.filter { it.year <= 9999 }
        .flatMap { visitsOnDate(rule, it.toString()) }
        .firstOrNull { it.key > afterKey }
}

/** Returns an explicit reason when a route cannot reasonably be performed. */
fun visitConflict(visits: List<VisitOccurrence>): String? {
    // An empty list has no distinct vehicles and no pairs, so the function returns null.
    if (visits.map { it.rule.vehicleId }.distinct().size > 1) {
        return "Une tournée ne peut utiliser qu’un véhicule."
    }
    // Sorting HH:MM strings gives time order; a visit that ends exactly when the next starts is
    // not a conflict.
    visits.sortedBy { it.time }.zipWithNext().forEach { (first, second) ->
        val firstEnd = LocalTime.parse(first.time).toSecondOfDay() / 60 + first.rule.durationMinutes
        if (firstEnd > LocalTime.parse(second.time).toSecondOfDay() / 60) {
            return "Les interventions se chevauchent. Corrigez les horaires avant de préparer la tournée."
        }
    }
    return null
}

/** True at each position whose client is the same as the previous one. */
fun returnViaHomeFlags(clientIds: List<String>): List<Boolean> =
    clientIds.mapIndexed { index, id -> index > 0 && clientIds[index - 1] == id }

/** Returns generated visits not yet consumed, ordered by planned time, then id. */
fun pendingVisits(
    rules: List<VisitRule>,
    date: String,
    consumed: Set<String>,
): List<VisitOccurrence> =
    rules.flatMap { visitsOnDate(it, date) }
        .filterNot { it.id in consumed }
        .sortedWith(compareBy(VisitOccurrence::time, VisitOccurrence::id))
