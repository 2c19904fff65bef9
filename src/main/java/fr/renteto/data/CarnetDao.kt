/*
 * Room DAO for a mileage log (carnet) stored in one database. Each table can be watched as a Flow,
 * read once as a list, saved with REPLACE on conflict, or cleared. The @Transaction methods build
 * on those primitives: saving a travel day with its legs and marking the visit occurrences it
 * used, deleting a client only when nothing refers to it, saving a vehicle that takes effect from
 * a date, swapping in or reading out a whole snapshot, and cancelling or replacing one occurrence
 * of a recurring visit. Room rolls back a transaction whose body throws, so a failed require or
 * error writes nothing.
 */
package fr.renteto.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import fr.renteto.domain.cancelVisit
import fr.renteto.domain.pendingVisits
import fr.renteto.domain.validateVisitRule
import fr.renteto.domain.visitConflict
import fr.renteto.domain.visitsOnDate

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

@Dao
interface CarnetDao {
    /**
     * The query returns every settings row, newest first, but the single-object return type makes
     * Room emit only the first row, or null while the table is empty.
     */
    @Query("SELECT * FROM app_settings ORDER BY updatedAtEpochMillis DESC")
    fun observeSettings(): Flow<AppSettingsEntity?>

    @Query("SELECT * FROM home_addresses ORDER BY label")
    fun observeHomeAddresses(): Flow<List<HomeAddressEntity>>

    @Query("SELECT * FROM employers ORDER BY name")
    fun observeEmployers(): Flow<List<EmployerEntity>>

    @Query("SELECT * FROM clients ORDER BY name")
    fun observeClients(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM vehicles ORDER BY label")
    fun observeVehicles(): Flow<List<VehicleEntity>>

    @Query("SELECT * FROM travel_days ORDER BY date DESC")
    fun observeTravelDays(): Flow<List<TravelDayEntity>>

    @Query("SELECT * FROM travel_legs ORDER BY date DESC, orderIndex ASC")
    fun observeTravelLegs(): Flow<List<TravelLegEntity>>

    @Query("SELECT * FROM monthly_allowances ORDER BY year DESC, month DESC")
    fun observeAllowances(): Flow<List<MonthlyAllowanceEntity>>

    @Query("SELECT * FROM recurring_visits ORDER BY startDate DESC, title")
    fun observeRecurringVisits(): Flow<List<RecurringVisitEntity>>

    @Query("SELECT * FROM recurring_visits WHERE id = :id")
    suspend fun getRecurringVisit(id: String): RecurringVisitEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRecurringVisits(values: List<RecurringVisitEntity>)

    @Query("DELETE FROM recurring_visits WHERE id = :id")
    suspend fun deleteRecurringVisit(id: String)

    @Query("DELETE FROM recurring_visits")
    suspend fun clearRecurringVisits()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(value: AppSettingsEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAllowance(value: MonthlyAllowanceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAllowances(values: List<MonthlyAllowanceEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(values: List<AppSettingsEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHomeAddress(value: HomeAddressEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHomeAddresses(values: List<HomeAddressEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveEmployer(value: EmployerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveEmployers(values: List<EmployerEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveClient(value: ClientEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveClients(values: List<ClientEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveVehicle(value: VehicleEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveVehicles(values: List<VehicleEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTravelDay(value: TravelDayEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTravelDays(values: List<TravelDayEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTravelLegs(values: List<TravelLegEntity>)

    @Transaction
    suspend fun saveTravelDayWithLegs(
        day: TravelDayEntity,
        legs: List<TravelLegEntity>,
        consumedOccurrenceIds: List<String> = emptyList(),
    ): Boolean {
        // Only one travel day may exist per date. A second day on an occupied date returns false
        // before anything is written, while re-saving the same day passes because its own id is
        // excluded from the count.
        if (countOtherTravelDaysOnDate(day.date, day.id) > 0) return false
        // Old legs are deleted first because REPLACE only overwrites rows with the same id.
        // Without this, a leg removed from the day would stay in the table.
        deleteTravelLegsForDay(day.id)
        saveTravelDay(day)
        saveTravelLegs(legs)
        // An occurrence id has the form "visitId/date". Ids taken from the legs and the extra
        // consumed ids are merged and deduplicated, so each visit is updated once per occurrence.
        val occurrenceIds =
            (legs.mapNotNull { it.visitOccurrenceId } + consumedOccurrenceIds).distinct()
        occurrenceIds.forEach { occurrenceId ->
            val visitId = occurrenceId.substringBefore('/')
            // An occurrence whose visit is gone is skipped without failing the save.
            val visit = getRecurringVisit(visitId)?.rule() ?: return@forEach
            // Example: "v1/X" gives the visit "v1" and the date "X".
            val date = occurrenceId.substringAfter('/')
            // Exclusions are a comma-separated string. Empty pieces are dropped, the date is
            // added, and the result is deduplicated and sorted as strings. For example, "X,,Z"
            // plus "Y" becomes "X,Y,Z", and adding a date that is already listed leaves the string
            // unchanged.
            val excluded =
                (visit.excluded.split(',').filter { it.isNotEmpty() } + date).distinct().sorted()
            saveRecurringVisits(listOf(visit.copy(excluded = excluded.joinToString(",")).entity()))
        }
        return true
    }

    @Transaction
    suspend fun deleteClientIfUnused(clientId: String): Boolean {
        // A client referenced by any travel leg or visit rule is kept, and the call returns false.
        if (countClientTravelLegs(clientId) > 0 || countClientVisitRules(clientId) > 0) return false
        deleteClient(clientId)
        return true
    }

    @Transaction
    suspend fun saveDatedVehicle(value: VehicleEntity, originalId: String) {
        // effectiveFrom must be four, two and two digits. It must also parse to a LocalDate that
        // prints back as the same text, and it must not be earlier than the lower bound. Because
        // the format is fixed-width, the plain string comparison orders these dates correctly.
        require(value.effectiveFrom.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
            LocalDate.parse(value.effectiveFrom).toString() == value.effectiveFrom &&
            value.effectiveFrom >= "1900-01-01"
        )
        // A failed require throws IllegalArgumentException, which aborts the transaction.
        require(value.label.isNotBlank() && value.fiscalPower in 1..99)
        val vehicles = getAllVehicles()
        val existing = vehicles.firstOrNull { it.id == originalId }
        // Days recorded with the old vehicle must all fall strictly before the new effective date,
        // compared as strings, so already-validated trips keep the vehicle they used.
        val linkedDays = getAllTravelDays().filter { it.vehicleId == originalId }
        require(linkedDays.all { it.date < value.effectiveFrom }) {
            "Choisissez une date après la dernière utilisation pour préserver les tournées validées."
        }
        // An unused existing vehicle is overwritten in place under its original id. A vehicle that
        // is already used by days is kept, and the value is saved under its own id as a new row.
        // Example: A with no days keeps id A; A with days makes the row B.
        val keepId = existing?.takeIf { linkedDays.isEmpty() }?.id ?: value.id
        // Two vehicles other than the one being kept may not share an effective date.
        require(vehicles.none { it.id != keepId && it.effectiveFrom == value.effectiveFrom }) {
            "Un véhicule est déjà applicable à cette date."
        }
        // Keeps the calculation id of the replaced vehicle when fiscal power and category are unchanged.
        val calculationId = existing?.takeIf { it.fiscalPower == value.fiscalPower && it.category == value.category }
            ?.let { it.calculationId ?: it.id } ?: keepId
        saveVehicle(value.copy(id = keepId, calculationId = calculationId))
    }

    @Query("DELETE FROM travel_days WHERE id = :id")
    suspend fun deleteTravelDay(id: String)

    @Query("DELETE FROM travel_legs WHERE travelDayId = :travelDayId")
    suspend fun deleteTravelLegsForDay(travelDayId: String)

    /**
     * excludedId lets saveTravelDayWithLegs ignore the day that is being re-saved.
     */
    @Query("SELECT COUNT(*) FROM travel_days WHERE date = :date AND id != :excludedId")
    suspend fun countOtherTravelDaysOnDate(date: String, excludedId: String): Int

    @Query("SELECT COUNT(*) FROM travel_legs WHERE clientId = :clientId")
    suspend fun countClientTravelLegs(clientId: String): Int

    @Query("SELECT COUNT(*) FROM recurring_visits WHERE clientId = :clientId")
    suspend fun countClientVisitRules(clientId: String): Int

    @Query("DELETE FROM clients WHERE id = :clientId")
    suspend fun deleteClient(clientId: String)

    @Query("SELECT * FROM app_settings ORDER BY updatedAtEpochMillis DESC")
    suspend fun getAllSettings(): List<AppSettingsEntity>

    @Query("SELECT * FROM home_addresses ORDER BY label")
    suspend fun getAllHomeAddresses(): List<HomeAddressEntity>

    @Query("SELECT * FROM employers ORDER BY name")
    suspend fun getAllEmployers(): List<EmployerEntity>

    @Query("SELECT * FROM clients ORDER BY name")
    suspend fun getAllClients(): List<ClientEntity>

    @Query("SELECT * FROM vehicles ORDER BY label")
    suspend fun getAllVehicles(): List<VehicleEntity>

    @Query("SELECT * FROM travel_days ORDER BY date DESC")
    suspend fun getAllTravelDays(): List<TravelDayEntity>

    @Query("SELECT * FROM travel_legs ORDER BY date DESC, orderIndex ASC")
    suspend fun getAllTravelLegs(): List<TravelLegEntity>

    @Query("SELECT * FROM monthly_allowances ORDER BY year DESC, month DESC")
    suspend fun getAllAllowances(): List<MonthlyAllowanceEntity>

    @Query("SELECT * FROM recurring_visits ORDER BY startDate DESC, title")
    suspend fun getAllRecurringVisits(): List<RecurringVisitEntity>

    @Query("DELETE FROM app_settings")
    suspend fun clearSettings()

    @Query("DELETE FROM monthly_allowances")
    suspend fun clearAllowances()

    @Query("DELETE FROM home_addresses")
    suspend fun clearHomeAddresses()

    @Query("DELETE FROM employers")
    suspend fun clearEmployers()

    @Query("DELETE FROM clients")
    suspend fun clearClients()

    @Query("DELETE FROM vehicles")
    suspend fun clearVehicles()

    @Query("DELETE FROM travel_days")
    suspend fun clearTravelDays()

    @Query("DELETE FROM travel_legs")
    suspend fun clearTravelLegs()

    @Transaction
    suspend fun replaceAll(snapshot: CarnetSnapshot) {
        // Every table is emptied before any insert, so the snapshot fully replaces the stored data
        // instead of merging with it. Legs are cleared before days and clients, and employers,
        // vehicles and clients are inserted before the days and legs.
        clearRecurringVisits()
        clearAllowances()
        clearTravelLegs()
        clearTravelDays()
        clearClients()
        clearHomeAddresses()
        clearSettings()
        clearVehicles()
        clearEmployers()
        saveEmployers(snapshot.employers)
        saveVehicles(snapshot.vehicles)
        saveClients(snapshot.clients)
        saveSettings(snapshot.settings)
        saveHomeAddresses(snapshot.homeAddresses)
        saveTravelDays(snapshot.travelDays)
        saveTravelLegs(snapshot.travelLegs)
        saveAllowances(snapshot.allowances)
        saveRecurringVisits(snapshot.recurringVisits)
    }

    /**
     * The read and the write share one transaction. It does nothing when the visit or an
     * occurrence at that exact time on that date is missing.
     */
    @Transaction
    suspend fun cancelRecurringVisit(
        id: String,
        date: String,
        time: String,
        future: Boolean,
    ) {
        val stored = getRecurringVisit(id) ?: return
        val visit = stored.rule()
        // visitsOnDate gives the rule's occurrences on that date. The first one whose time matches
        // exactly is used.
        val occurrence = visitsOnDate(visit, date)
            .firstOrNull { it.time == time } ?: return
        // The rule returned by cancelVisit overwrites the stored rule under the same id.
        saveRecurringVisits(listOf(cancelVisit(visit, occurrence, future).entity()))
    }

    @Transaction
    suspend fun replaceSingleVisit(
        id: String,
        date: String,
        time: String,
        replacement: RecurringVisitEntity,
    ) {
        // Unlike cancelRecurringVisit, a missing rule or occurrence here throws
        // IllegalStateException instead of returning quietly.
        val stored = getRecurringVisit(id) ?: error("Planification absente.")
        val visit = stored.rule()
        val occurrence = visitsOnDate(visit, date).firstOrNull { it.time == time }
            ?: error("Passage déjà modifié ou supprimé.")
        // The replacement must be a one-off on the same date under a new id. The original is then
        // cancelled for this occurrence only (future = false).
        require(
            replacement.frequency == "ONCE" &&
                replacement.startDate == date &&
                replacement.endDate == date &&
                replacement.id != id,
        )
        validateVisitRule(replacement.rule())
        // This builds every rule as it would stand after the change: the other stored rules, the
        // original with this occurrence cancelled, and the replacement.
        val allVisits =
            getAllRecurringVisits().filter { it.id != id }.map { it.rule() } +
                cancelVisit(visit, occurrence, false) +
                replacement.rule()
        // The vehicle that vehicleForDate picks for the date takes precedence. The replacement's
        // own vehicleId is used only when no vehicle applies.
        val replacementVehicleId =
            vehicleForDate(getAllVehicles(), date)?.id ?: replacement.vehicleId
        // Every pending visit on the date is given the same vehicle before checking, so the
        // conflict test compares them all on equal terms.
        val dateVisits = pendingVisits(allVisits, date, emptySet()).map {
            it.copy(rule = it.rule.copy(vehicleId = replacementVehicleId))
        }
        // visitConflict returns a message when the day's visits clash. That message becomes an
        // IllegalArgumentException before any write happens.
        visitConflict(dateVisits)?.let { throw IllegalArgumentException(it) }
        // The cancelled original and the replacement are written together, so neither can be saved
        // without the other.
        saveRecurringVisits(
            listOf(cancelVisit(visit, occurrence, false).entity(), replacement),
        )
    }

    /**
     * All tables are read inside one transaction, so the snapshot cannot mix states from
     * concurrent writes. replaceAll accepts the same shape.
     */
    @Transaction
    suspend fun snapshot(): CarnetSnapshot = CarnetSnapshot(
        settings = getAllSettings(),
        homeAddresses = getAllHomeAddresses(),
        employers = getAllEmployers(),
        clients = getAllClients(),
        vehicles = getAllVehicles(),
        travelDays = getAllTravelDays(),
        travelLegs = getAllTravelLegs(),
        allowances = getAllAllowances(),
        recurringVisits = getAllRecurringVisits(),
    )
}
