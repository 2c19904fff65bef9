/*
 * Wraps the DAO as the app's data entry point. It exposes the DAO's observable streams as
 * read-only properties and forwards each write to the matching DAO call. Recurring visit rules are
 * checked by validateVisitRule before storage. Replacing an occurrence, deleting a travel day and
 * deleting a recurring visit each create a manual backup first, so if that backup throws, the DAO
 * change is never reached. Backup listing, automatic backups and restore are delegated to a
 * LocalBackupManager built on the same DAO.
 */
package fr.renteto.data

import android.content.Context
import fr.renteto.domain.VisitOccurrence
import fr.renteto.domain.validateVisitRule
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class CarnetRepository(context: Context, private val dao: CarnetDao) {
    /**
     * Built from the application context rather than the one passed in, so the manager keeps no
     * reference to a shorter-lived context.
     */
    private val backupManager = LocalBackupManager(context.applicationContext, dao)
    val settings: Flow<AppSettingsEntity?> = dao.observeSettings()
    val homeAddresses: Flow<List<HomeAddressEntity>> = dao.observeHomeAddresses()
    val employers: Flow<List<EmployerEntity>> = dao.observeEmployers()
    val clients: Flow<List<ClientEntity>> = dao.observeClients()
    val vehicles: Flow<List<VehicleEntity>> = dao.observeVehicles()
    val travelDays: Flow<List<TravelDayEntity>> = dao.observeTravelDays()
    val travelLegs: Flow<List<TravelLegEntity>> = dao.observeTravelLegs()
    val allowances: Flow<List<MonthlyAllowanceEntity>> = dao.observeAllowances()
    val recurringVisits: Flow<List<RecurringVisitEntity>> = dao.observeRecurringVisits()
    /**
     * Validation runs before the DAO call, so a rule that fails it is never stored; the DAO takes
     * a list, hence the one-element wrap.
     */
    suspend fun save(value: RecurringVisitEntity) { validateVisitRule(value.rule()); dao.saveRecurringVisits(listOf(value)) }
    /** Remplace une seule occurrence par une visite ponctuelle, après une sauvegarde. */
    suspend fun replaceSingleVisit(visit: VisitOccurrence, time: String, duration: Int) {
        // One-off copy of the rule for the occurrence's date: a fresh id, start and end both set
        // to visit.date, no exception dates. Every other field stays as in the
        // rule.
        val replacement = visit.rule.copy(id = UUID.randomUUID().toString(), startDate = visit.date, endDate = visit.date, frequency = "ONCE", interval = 1, times = time, durationMinutes = duration, excluded = "")
        // Validation comes before the backup, so an invalid replacement neither creates a backup
        // nor touches the database.
        validateVisitRule(replacement)
        backupManager.createManual()
        // The original rule id plus the occurrence's own date and time identify which occurrence
        // the DAO replaces.
        dao.replaceSingleVisit(visit.rule.id, visit.date, visit.time, replacement.entity())
    }
    /**
     * Unlike the deletions below, no backup is taken before cancelling.
     */
    suspend fun cancelVisit(id: String, date: String, time: String, future: Boolean) = dao.cancelRecurringVisit(id, date, time, future)
    suspend fun save(value: AppSettingsEntity) = dao.saveSettings(value)
    suspend fun save(value: HomeAddressEntity) = dao.saveHomeAddress(value)
    suspend fun save(value: EmployerEntity) = dao.saveEmployer(value)
    suspend fun save(value: ClientEntity) = dao.saveClient(value)
    suspend fun deleteTravelDay(id: String) { backupManager.createManual(); dao.deleteTravelDay(id) }
    suspend fun deleteRecurringVisit(id: String) { backupManager.createManual(); dao.deleteRecurringVisit(id) }
    suspend fun deleteClientIfUnused(clientId: String): Boolean = dao.deleteClientIfUnused(clientId)
    /**
     * A null originalId falls back to the vehicle's own id, so a new vehicle or an unchanged id is
     * passed as its own original.
     */
    suspend fun saveDatedVehicle(value: VehicleEntity, originalId: String?) =
        dao.saveDatedVehicle(value, originalId ?: value.id)
    suspend fun save(value: VehicleEntity) = dao.saveVehicle(value)
    suspend fun save(value: TravelDayEntity) = dao.saveTravelDay(value)
    /**
     * consumedOccurrenceIds defaults to empty; the Boolean is the DAO's result passed through
     * unchanged.
     */
    suspend fun save(
        value: TravelDayEntity,
        legs: List<TravelLegEntity>,
        consumedOccurrenceIds: List<String> = emptyList()
    ): Boolean = dao.saveTravelDayWithLegs(value, legs, consumedOccurrenceIds)
    suspend fun save(value: MonthlyAllowanceEntity) = dao.saveAllowance(value)
    suspend fun createManualBackup(): BackupInfo = backupManager.createManual()
    suspend fun createAutomaticBackupIfDue(): BackupInfo? = backupManager.createAutomaticIfDue()
    suspend fun listBackups(): List<BackupInfo> = backupManager.list()
    suspend fun restoreBackup(id: String): BackupInfo = backupManager.restore(id)
}
