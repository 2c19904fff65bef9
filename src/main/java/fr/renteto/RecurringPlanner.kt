package fr.renteto

import fr.renteto.data.CarnetRepository
import fr.renteto.domain.VisitOccurrence

internal suspend fun deleteTodayVisit(
    repository: CarnetRepository,
    occurrence: VisitOccurrence,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    // A manual backup is taken before the occurrence is cancelled
    runCatching {
        // If the backup throws, the cancellation is skipped and the exception message, or a French
        // fallback, goes to setError.
        repository.createManualBackup()
        repository.cancelVisit(occurrence.rule.id, occurrence.date, occurrence.time, false)
    }.onSuccess { setBusy(false) }
        .onFailure { setError(it.message ?: "Suppression impossible.") }
}
