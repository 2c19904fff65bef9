/*
 * Persists and reads a travel logbook's records (recurring visit rules, app settings, dated home
 * addresses, employers, clients, vehicles, travel days with their ordered legs, and monthly
 * allowances) in SQLite through Room, as the implementation of CarnetDao. Writes go through
 * per-table adapters built once in the constructor and are bound to positional SQL parameters.
 * Reads prepare a statement, look up column indexes by name, copy each row into an entity and
 * always close the statement. Observing methods return Flows that Room re-runs when their table
 * changes. Multi-step operations run CarnetDao's own default bodies inside one database
 * transaction.
 */
package fr.renteto.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements CarnetDao over a single RoomDatabase. Every method opens its own connection scope
 * through performSuspending, performInTransactionSuspending or createFlow, so no connection or
 * statement is kept between calls. The adapters built in init are the only state shared across
 * methods, and they are never reassigned.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CarnetDao_Impl(
  __db: RoomDatabase,
) : CarnetDao {
  /**
   * Database handle used by every method. It is set from the constructor argument of the same name
   * in init, so the init block must assign it before any method can run.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for recurring_visits. Like the other eight insert adapters below, it uses
   * INSERT OR REPLACE, so saving an entity whose id already exists replaces the whole stored row
   * instead of failing.
   */
  private val __insertAdapterOfRecurringVisitEntity: EntityInsertAdapter<RecurringVisitEntity>

  private val __insertAdapterOfAppSettingsEntity: EntityInsertAdapter<AppSettingsEntity>

  private val __insertAdapterOfHomeAddressEntity: EntityInsertAdapter<HomeAddressEntity>

  private val __insertAdapterOfEmployerEntity: EntityInsertAdapter<EmployerEntity>

  private val __insertAdapterOfTravelDayEntity: EntityInsertAdapter<TravelDayEntity>

  private val __insertAdapterOfTravelLegEntity: EntityInsertAdapter<TravelLegEntity>

  private val __insertAdapterOfMonthlyAllowanceEntity: EntityInsertAdapter<MonthlyAllowanceEntity>

  private val __insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity>

  private val __insertAdapterOfVehicleEntity: EntityInsertAdapter<VehicleEntity>

  /**
   * Upsert adapter for clients, used only by saveClient. Unlike the replace adapter above, it
   * tries a plain INSERT first and falls back to an UPDATE of the existing row when the id already
   * exists.
   */
  private val __upsertAdapterOfClientEntity: EntityUpsertAdapter<ClientEntity>

  /**
   * Upsert adapter for vehicles, used only by saveVehicle. It follows the same insert-then-update
   * pattern as the client upsert adapter.
   */
  private val __upsertAdapterOfVehicleEntity: EntityUpsertAdapter<VehicleEntity>

  /**
   * Builds every adapter once. Each adapter pairs an SQL string with a bind function, and the bind
   * function must place each entity field at the parameter index that matches the column's
   * position in that SQL.
   */
  init {
    // The constructor parameter shadows the field, so the explicit this is what stores the handle;
    // without it the field would remain unassigned.
    this.__db = __db
    this.__insertAdapterOfRecurringVisitEntity = object : EntityInsertAdapter<RecurringVisitEntity>() {
      // There are twelve columns and twelve placeholders. If a column is added to this list, bind
      // must gain a matching index, or values shift into the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recurring_visits` (`id`,`clientId`,`vehicleId`,`startDate`,`endDate`,`frequency`,`interval`,`weekdays`,`times`,`durationMinutes`,`excluded`,`stoppedFrom`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes start at 1, not 0. Non-null text fields are bound directly; nullable
      // ones go through a null check, because bindText takes a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: RecurringVisitEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.clientId)
        statement.bindText(3, entity.vehicleId)
        statement.bindText(4, entity.startDate)
        // A null endDate is stored as SQL NULL rather than as text, and the readers turn NULL back
        // into null. For example, an entity with endDate = null is read back with endDate = null,
        // not with an empty string.
        val _tmpEndDate: String? = entity.endDate
        if (_tmpEndDate == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpEndDate)
        }
        statement.bindText(6, entity.frequency)
        // Int fields are widened to Long because SQLiteStatement binds integers only as 64-bit
        // values. The readers narrow them back with toInt.
        statement.bindLong(7, entity.interval.toLong())
        statement.bindText(8, entity.weekdays)
        statement.bindText(9, entity.times)
        statement.bindLong(10, entity.durationMinutes.toLong())
        statement.bindText(11, entity.excluded)
        // stoppedFrom follows the same nullable pattern as endDate, at parameter 12.
        val _tmpStoppedFrom: String? = entity.stoppedFrom
        if (_tmpStoppedFrom == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpStoppedFrom)
        }
      }
    }
    this.__insertAdapterOfAppSettingsEntity = object : EntityInsertAdapter<AppSettingsEntity>() {
      // Settings rows hold only an id and a homeAddress. Any id can be written here, but
      // observeSettings reads back only the row whose id is 'main'.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_settings` (`id`,`homeAddress`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppSettingsEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.homeAddress)
      }
    }
    this.__insertAdapterOfHomeAddressEntity = object : EntityInsertAdapter<HomeAddressEntity>() {
      // Each home address row carries an effectiveFrom value, which the readers use to order the
      // history of addresses.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `home_addresses` (`id`,`effectiveFrom`,`address`,`longitude`,`latitude`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HomeAddressEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.effectiveFrom)
        statement.bindText(3, entity.address)
        // Longitude and latitude are checked separately. A row may therefore have one coordinate
        // and not the other, and each is read back independently.
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpLongitude)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
      }
    }
    this.__insertAdapterOfEmployerEntity = object : EntityInsertAdapter<EmployerEntity>() {
      // Employers store a name and an active flag. The active flag drives the active-first
      // ordering in observeEmployers.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `employers` (`id`,`name`,`active`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EmployerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // non-zero value as true.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
    this.__insertAdapterOfTravelDayEntity = object : EntityInsertAdapter<TravelDayEntity>() {
      // A travel day has seventeen columns. The parameter order here must match both this column
      // list and the constructor argument order that the readers use when rebuilding
      // TravelDayEntity.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `travel_days` (`id`,`date`,`employerId`,`vehicleId`,`departure`,`departureAddress`,`destination`,`destinationAddress`,`reason`,`calculatedKilometers`,`declaredKilometers`,`adjustmentReason`,`tollsInCents`,`parkingInCents`,`closed`,`version`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TravelDayEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.date)
        statement.bindText(3, entity.employerId)
        statement.bindText(4, entity.vehicleId)
        statement.bindText(5, entity.departure)
        statement.bindText(6, entity.departureAddress)
        statement.bindText(7, entity.destination)
        statement.bindText(8, entity.destinationAddress)
        statement.bindText(9, entity.reason)
        // Both kilometre figures are bound as REAL through bindDouble, so fractional distances are
        // kept as they are rather than rounded.
        statement.bindDouble(10, entity.calculatedKilometers)
        statement.bindDouble(11, entity.declaredKilometers)
        val _tmpAdjustmentReason: String? = entity.adjustmentReason
        if (_tmpAdjustmentReason == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpAdjustmentReason)
        }
        // Amounts in cents are already Long, so they are bound without conversion. Keeping money
        // in whole cents avoids floating-point rounding, for example 1250 for 12.50.
        statement.bindLong(13, entity.tollsInCents)
        statement.bindLong(14, entity.parkingInCents)
        // closed uses the same 1/0 encoding as the other boolean columns.
        val _tmp: Int = if (entity.closed) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        // version is an Int that is widened for binding, and it is narrowed back to Int on read.
        statement.bindLong(16, entity.version.toLong())
        statement.bindText(17, entity.createdAt)
      }
    }
    this.__insertAdapterOfTravelLegEntity = object : EntityInsertAdapter<TravelLegEntity>() {
      // A travel leg belongs to a travel day through travelDayId, and position gives its place
      // within that day. Both readers sort by these two columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `travel_legs` (`id`,`travelDayId`,`position`,`clientId`,`employerId`,`departure`,`departureAddress`,`destination`,`destinationAddress`,`reason`,`calculatedKilometers`,`declaredKilometers`,`adjustmentReason`,`visitOccurrenceId`,`visitTime`,`visitDurationMinutes`,`viaHomeBefore`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TravelLegEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.travelDayId)
        // position is stored as an integer, so legs sort numerically: position 10 comes after
        // position 9, not between 1 and 2.
        statement.bindLong(3, entity.position.toLong())
        // clientId and employerId are both nullable on a leg. Either one may be NULL
        // independently.
        val _tmpClientId: String? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpClientId)
        }
        val _tmpEmployerId: String? = entity.employerId
        if (_tmpEmployerId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpEmployerId)
        }
        statement.bindText(6, entity.departure)
        statement.bindText(7, entity.departureAddress)
        statement.bindText(8, entity.destination)
        statement.bindText(9, entity.destinationAddress)
        statement.bindText(10, entity.reason)
        statement.bindDouble(11, entity.calculatedKilometers)
        statement.bindDouble(12, entity.declaredKilometers)
        val _tmpAdjustmentReason: String? = entity.adjustmentReason
        if (_tmpAdjustmentReason == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAdjustmentReason)
        }
        // The three visit columns (occurrence id, time and duration) are each nullable and each
        // checked on their own. A leg can therefore carry some visit details without the others.
        val _tmpVisitOccurrenceId: String? = entity.visitOccurrenceId
        if (_tmpVisitOccurrenceId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpVisitOccurrenceId)
        }
        val _tmpVisitTime: String? = entity.visitTime
        if (_tmpVisitTime == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpVisitTime)
        }
        // A nullable Int has to be unboxed before widening, so the null check comes first; a null
        // duration is stored as NULL, not as 0.
        val _tmpVisitDurationMinutes: Int? = entity.visitDurationMinutes
        if (_tmpVisitDurationMinutes == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpVisitDurationMinutes.toLong())
        }
        // viaHomeBefore is a non-null boolean, stored as 1 or 0.
        val _tmp: Int = if (entity.viaHomeBefore) 1 else 0
        statement.bindLong(17, _tmp.toLong())
      }
    }
    this.__insertAdapterOfMonthlyAllowanceEntity = object : EntityInsertAdapter<MonthlyAllowanceEntity>() {
      // includedInTaxableNet is the only nullable boolean column in this class. It keeps three
      // states: true, false and unknown.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `monthly_allowances` (`id`,`employerId`,`month`,`amountInCents`,`includedInTaxableNet`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MonthlyAllowanceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.employerId)
        statement.bindText(3, entity.month)
        statement.bindLong(4, entity.amountInCents)
        // The nullable Boolean is mapped to a nullable Int first: null becomes null, true becomes
        // 1 and false becomes 0. Only then is NULL or the integer bound.
        val _tmpIncludedInTaxableNet: Boolean? = entity.includedInTaxableNet
        val _tmp: Int?
        if (_tmpIncludedInTaxableNet == null) {
          _tmp = null
        } else {
          _tmp = if (_tmpIncludedInTaxableNet) 1 else 0
        }
        // A null result binds SQL NULL, so "not set" stays different from false (0).
        // getAllAllowances and observeAllowances restore this difference on read.
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp.toLong())
        }
      }
    }
    this.__insertAdapterOfClientEntity = object : EntityInsertAdapter<ClientEntity>() {
      // This is the replace adapter for clients, used by saveClients for lists. It has the same
      // columns and binding as the client upsert below; only the SQL verb differs.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `clients` (`id`,`employerId`,`name`,`address`,`longitude`,`latitude`,`active`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.employerId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.address)
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLatitude)
        }
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__insertAdapterOfVehicleEntity = object : EntityInsertAdapter<VehicleEntity>() {
      // This is the replace adapter for vehicles, used by saveVehicles. It binds the same seven
      // columns as the vehicle upsert adapter.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vehicles` (`id`,`label`,`category`,`fiscalPower`,`active`,`effectiveFrom`,`calculationId`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VehicleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.category)
        statement.bindLong(4, entity.fiscalPower.toLong())
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.effectiveFrom)
        val _tmpCalculationId: String? = entity.calculationId
        if (_tmpCalculationId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCalculationId)
        }
      }
    }
    // An upsert adapter combines an insert adapter with an update adapter. The insert runs first,
    // and when it fails on a primary key or unique conflict, the update runs for the same entity.
    this.__upsertAdapterOfClientEntity = EntityUpsertAdapter<ClientEntity>(object : EntityInsertAdapter<ClientEntity>() {
      // A plain INSERT with no OR REPLACE, so an existing id raises a constraint error. That error
      // is the signal that makes the upsert switch to the UPDATE below.
      protected override fun createQuery(): String = "INSERT INTO `clients` (`id`,`employerId`,`name`,`address`,`longitude`,`latitude`,`active`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.employerId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.address)
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLatitude)
        }
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
      // Updates the row in place, matched by id. Unlike INSERT OR REPLACE, which deletes the
      // conflicting row and inserts a new one, this keeps the existing row.
      protected override fun createQuery(): String = "UPDATE `clients` SET `id` = ?,`employerId` = ?,`name` = ?,`address` = ?,`longitude` = ?,`latitude` = ?,`active` = ? WHERE `id` = ?"

      // Parameters 1 to 7 set the columns in the same order as the insert. Parameter 8 is the
      // WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.employerId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.address)
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLongitude)
        }
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLatitude)
        }
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // The id is bound a second time for WHERE id = ?. SET id = ? writes back the same value,
        // so the row keeps its key.
        statement.bindText(8, entity.id)
      }
    })
    // Vehicle upsert with the same insert-then-update structure as the client upsert. It is used
    // by saveVehicle for a single entity.
    this.__upsertAdapterOfVehicleEntity = EntityUpsertAdapter<VehicleEntity>(object : EntityInsertAdapter<VehicleEntity>() {
      // A plain INSERT, so a duplicate id raises a conflict that hands the write over to the
      // UPDATE.
      protected override fun createQuery(): String = "INSERT INTO `vehicles` (`id`,`label`,`category`,`fiscalPower`,`active`,`effectiveFrom`,`calculationId`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VehicleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.category)
        statement.bindLong(4, entity.fiscalPower.toLong())
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.effectiveFrom)
        val _tmpCalculationId: String? = entity.calculationId
        if (_tmpCalculationId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCalculationId)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<VehicleEntity>() {
      // Rewrites every vehicle column for the row whose id matches the entity's id.
      protected override fun createQuery(): String = "UPDATE `vehicles` SET `id` = ?,`label` = ?,`category` = ?,`fiscalPower` = ?,`active` = ?,`effectiveFrom` = ?,`calculationId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VehicleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.category)
        statement.bindLong(4, entity.fiscalPower.toLong())
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.effectiveFrom)
        val _tmpCalculationId: String? = entity.calculationId
        if (_tmpCalculationId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCalculationId)
        }
        // The eighth parameter is the WHERE key, so an entity whose id is not stored updates no
        // row.
        statement.bindText(8, entity.id)
      }
    })
  }

  /**
   * Writes the whole list through the replace adapter. Each entity becomes one INSERT OR REPLACE,
   * and an empty list writes nothing.
   */
  public override suspend fun saveRecurringVisits(values: List<RecurringVisitEntity>) {
    // The arguments mean not read-only and inside a transaction. The list is therefore written
    // atomically: if one row fails, none of the list is kept.
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfRecurringVisitEntity.insert(_connection, values)
    }
  }

  /**
   * Single-entity overload; a settings row with an existing id is replaced whole.
   */
  public override suspend fun saveSettings(value: AppSettingsEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppSettingsEntity.insert(_connection, value)
    }
  }

  /**
   * List overload of saveSettings; it shares the adapter with the single-entity version, and all
   * rows of one call are written in one transaction.
   */
  public override suspend fun saveSettings(values: List<AppSettingsEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfAppSettingsEntity.insert(_connection, values)
    }
  }

  /**
   * Replaces any home address with the same id. Ordering by effectiveFrom is applied only on read.
   */
  public override suspend fun saveHomeAddress(value: HomeAddressEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfHomeAddressEntity.insert(_connection, value)
    }
  }

  /**
   * Saves one employer with replace semantics on id.
   */
  public override suspend fun saveEmployer(value: EmployerEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfEmployerEntity.insert(_connection, value)
    }
  }

  /**
   * Saves only the travel_days row. Legs are written separately through saveTravelLegs, or
   * together with the day through saveTravelDayWithLegs.
   */
  public override suspend fun saveTravelDay(value: TravelDayEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTravelDayEntity.insert(_connection, value)
    }
  }

  /**
   * Writes all legs in one transaction. A leg with an existing id is replaced, and legs that are
   * left out of the list are not removed.
   */
  public override suspend fun saveTravelLegs(values: List<TravelLegEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTravelLegEntity.insert(_connection, values)
    }
  }

  /**
   * Saves one allowance, replacing any stored row with the same id.
   */
  public override suspend fun saveAllowance(value: MonthlyAllowanceEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfMonthlyAllowanceEntity.insert(_connection, value)
    }
  }

  /**
   * Bulk replace of home addresses in one transaction. Addresses whose ids are not in the list are
   * left in place.
   */
  public override suspend fun saveHomeAddresses(values: List<HomeAddressEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfHomeAddressEntity.insert(_connection, values)
    }
  }

  /**
   * Bulk replace of employers; the same id rules as saveEmployer apply to each element.
   */
  public override suspend fun saveEmployers(values: List<EmployerEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfEmployerEntity.insert(_connection, values)
    }
  }

  /**
   * Uses the replace adapter, so a client that already exists is deleted and inserted again,
   * whereas saveClient updates it in place.
   */
  public override suspend fun saveClients(values: List<ClientEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfClientEntity.insert(_connection, values)
    }
  }

  /**
   * Uses the vehicle replace adapter, while saveVehicle uses the upsert. Choose between them with
   * the same in-place versus replace difference in mind.
   */
  public override suspend fun saveVehicles(values: List<VehicleEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfVehicleEntity.insert(_connection, values)
    }
  }

  /**
   * Bulk replace of travel_days rows only; legs are not touched here.
   */
  public override suspend fun saveTravelDays(values: List<TravelDayEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfTravelDayEntity.insert(_connection, values)
    }
  }

  /**
   * Bulk replace of allowances in one transaction.
   */
  public override suspend fun saveAllowances(values: List<MonthlyAllowanceEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfMonthlyAllowanceEntity.insert(_connection, values)
    }
  }

  /**
   * Runs CarnetDao's default cancelRecurringVisit body inside one transaction. Every DAO call that
   * body makes commits together, or rolls back together if it throws.
   */
  public override suspend fun cancelRecurringVisit(
    id: String,
    date: String,
    time: String,
    future: Boolean,
  ): Unit = performInTransactionSuspending(__db) {
    // super@CarnetDao_Impl selects the interface's default implementation. Calling
    // cancelRecurringVisit without the qualifier would call this override again and recurse.
    super@CarnetDao_Impl.cancelRecurringVisit(id, date, time, future)
  }

  /**
   * Transactional wrapper around the interface's replaceSingleVisit, so the steps it takes for one
   * visit occurrence become visible only all together.
   */
  public override suspend fun replaceSingleVisit(
    id: String,
    date: String,
    time: String,
    replacement: RecurringVisitEntity,
  ): Unit = performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.replaceSingleVisit(id, date, time, replacement)
  }

  /**
   * Wraps saveDatedVehicle in a transaction. Whatever reads and writes the default body makes
   * against vehicles happen atomically.
   */
  public override suspend fun saveDatedVehicle(value: VehicleEntity, originalId: String): Unit =
      performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.saveDatedVehicle(value, originalId)
  }

  /**
   * The check for use and the delete run in one transaction, so another write cannot slip in
   * between them. The Boolean returned is whatever the default body returns.
   */
  public override suspend fun deleteClientIfUnused(clientId: String): Boolean =
      performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.deleteClientIfUnused(clientId)
  }

  /**
   * Saves a day, its legs and the consumed occurrence ids through the default body in one
   * transaction. A failure part-way leaves none of these writes behind.
   */
  public override suspend fun saveTravelDayWithLegs(
    day: TravelDayEntity,
    legs: List<TravelLegEntity>,
    consumedOccurrenceIds: List<String>,
  ): Boolean = performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.saveTravelDayWithLegs(day, legs, consumedOccurrenceIds)
  }

  /**
   * Reads through the default snapshot body in one transaction, so all the tables it reads come
   * from one consistent database state.
   */
  public override suspend fun snapshot(): CarnetSnapshot = performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.snapshot()
  }

  /**
   * Runs replaceAll in one transaction. If the default body clears and then refills the tables, a
   * failure restores the previous data instead of leaving empty tables.
   */
  public override suspend fun replaceAll(snapshot: CarnetSnapshot): Unit =
      performInTransactionSuspending(__db) {
    super@CarnetDao_Impl.replaceAll(snapshot)
  }

  /**
   * Upserts a single client. An existing row is updated in place, and a new id is inserted.
   */
  public override suspend fun saveClient(value: ClientEntity) {
    performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfClientEntity.upsert(_connection, value)
    }
  }

  /**
   * Upserts a single vehicle with the same insert-or-update behaviour.
   */
  public override suspend fun saveVehicle(value: VehicleEntity) {
    performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfVehicleEntity.upsert(_connection, value)
    }
  }

  /**
   * Returns a Flow that emits the full recurring visit list when collected, and again after each
   * write that Room reports on recurring_visits.
   */
  public override fun observeRecurringVisits(): Flow<List<RecurringVisitEntity>> {
    // Sorting by startDate and then by id gives a fixed order even when two rules share a start
    // date. startDate is text, so the comparison goes character by character.
    val _sql: String = "SELECT * FROM recurring_visits ORDER BY startDate, id"
    // The first argument false means the query runs without a transaction. The table array is what
    // Room watches for invalidation; a query that joined another table would need that table
    // listed too.
    return createFlow(__db, false, arrayOf("recurring_visits")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when reading a row throws, for example
      // when a column is missing.
      try {
        // Indexes are found by name because SELECT * follows the table's column order.
        // getColumnIndexOrThrow fails loudly if a column is missing, rather than reading the wrong
        // slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicleId")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimes: Int = getColumnIndexOrThrow(_stmt, "times")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfExcluded: Int = getColumnIndexOrThrow(_stmt, "excluded")
        val _columnIndexOfStoppedFrom: Int = getColumnIndexOrThrow(_stmt, "stoppedFrom")
        val _result: MutableList<RecurringVisitEntity> = mutableListOf()
        // step returns false once the rows are exhausted, so an empty table gives an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: RecurringVisitEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpVehicleId: String
          _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          // NULL must be checked with isNull before reading. getText is used only for non-null
          // text, so nullable columns go through this branch.
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInterval: Int
          // Integers are read as Long and narrowed to Int, matching the widening done on write.
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpTimes: String
          _tmpTimes = _stmt.getText(_columnIndexOfTimes)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpExcluded: String
          _tmpExcluded = _stmt.getText(_columnIndexOfExcluded)
          val _tmpStoppedFrom: String?
          if (_stmt.isNull(_columnIndexOfStoppedFrom)) {
            _tmpStoppedFrom = null
          } else {
            _tmpStoppedFrom = _stmt.getText(_columnIndexOfStoppedFrom)
          }
          // The arguments are positional and must follow RecurringVisitEntity's constructor order.
          // Swapping two String arguments would compile but would store each value in the wrong
          // field.
          _item = RecurringVisitEntity(_tmpId,_tmpClientId,_tmpVehicleId,_tmpStartDate,_tmpEndDate,_tmpFrequency,_tmpInterval,_tmpWeekdays,_tmpTimes,_tmpDurationMinutes,_tmpExcluded,_tmpStoppedFrom)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the statement before the connection returns to the pool, once for
        // each emission of the Flow.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same query and the same row mapping as observeRecurringVisits,
   * returning the list at the moment of the call.
   */
  public override suspend fun getAllRecurringVisits(): List<RecurringVisitEntity> {
    val _sql: String = "SELECT * FROM recurring_visits ORDER BY startDate, id"
    // The arguments mean read-only and no transaction. Room can then serve the query on a reader
    // connection alongside writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicleId")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimes: Int = getColumnIndexOrThrow(_stmt, "times")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfExcluded: Int = getColumnIndexOrThrow(_stmt, "excluded")
        val _columnIndexOfStoppedFrom: Int = getColumnIndexOrThrow(_stmt, "stoppedFrom")
        val _result: MutableList<RecurringVisitEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurringVisitEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpVehicleId: String
          _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInterval: Int
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpTimes: String
          _tmpTimes = _stmt.getText(_columnIndexOfTimes)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpExcluded: String
          _tmpExcluded = _stmt.getText(_columnIndexOfExcluded)
          val _tmpStoppedFrom: String?
          if (_stmt.isNull(_columnIndexOfStoppedFrom)) {
            _tmpStoppedFrom = null
          } else {
            _tmpStoppedFrom = _stmt.getText(_columnIndexOfStoppedFrom)
          }
          _item = RecurringVisitEntity(_tmpId,_tmpClientId,_tmpVehicleId,_tmpStartDate,_tmpEndDate,_tmpFrequency,_tmpInterval,_tmpWeekdays,_tmpTimes,_tmpDurationMinutes,_tmpExcluded,_tmpStoppedFrom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one rule by primary key. It returns null when no row matches; for example, an unknown
   * id yields null rather than an exception.
   */
  public override suspend fun getRecurringVisit(id: String): RecurringVisitEntity? {
    val _sql: String = "SELECT * FROM recurring_visits WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter numbering starts at 1. The single ? in the SQL is the id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicleId")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInterval: Int = getColumnIndexOrThrow(_stmt, "interval")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfTimes: Int = getColumnIndexOrThrow(_stmt, "times")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfExcluded: Int = getColumnIndexOrThrow(_stmt, "excluded")
        val _columnIndexOfStoppedFrom: Int = getColumnIndexOrThrow(_stmt, "stoppedFrom")
        // Only the first row is read, with if instead of while. Because id is the key, at most one
        // row is expected.
        val _result: RecurringVisitEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpVehicleId: String
          _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          val _tmpEndDate: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmpEndDate = null
          } else {
            _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInterval: Int
          _tmpInterval = _stmt.getLong(_columnIndexOfInterval).toInt()
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpTimes: String
          _tmpTimes = _stmt.getText(_columnIndexOfTimes)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpExcluded: String
          _tmpExcluded = _stmt.getText(_columnIndexOfExcluded)
          val _tmpStoppedFrom: String?
          if (_stmt.isNull(_columnIndexOfStoppedFrom)) {
            _tmpStoppedFrom = null
          } else {
            _tmpStoppedFrom = _stmt.getText(_columnIndexOfStoppedFrom)
          }
          _result = RecurringVisitEntity(_tmpId,_tmpClientId,_tmpVehicleId,_tmpStartDate,_tmpEndDate,_tmpFrequency,_tmpInterval,_tmpWeekdays,_tmpTimes,_tmpDurationMinutes,_tmpExcluded,_tmpStoppedFrom)
        } else {
          // Reached when step finds no row, which is how "not found" becomes null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the recurring visit rules that refer to a client, for example before deleting that
   * client.
   */
  public override suspend fun countClientVisitRules(clientId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM recurring_visits WHERE clientId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _result: Int
        // COUNT(*) with no GROUP BY always produces exactly one row. The value is in column 0,
        // since the result has only that column.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback when no row is produced; with this query it only covers a statement that
          // yields nothing.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every settings row, whatever its id. observeSettings, by contrast, reads only the
   * 'main' row.
   */
  public override suspend fun getAllSettings(): List<AppSettingsEntity> {
    val _sql: String = "SELECT * FROM app_settings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHomeAddress: Int = getColumnIndexOrThrow(_stmt, "homeAddress")
        val _result: MutableList<AppSettingsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppSettingsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHomeAddress: String
          _tmpHomeAddress = _stmt.getText(_columnIndexOfHomeAddress)
          _item = AppSettingsEntity(_tmpId,_tmpHomeAddress)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest effectiveFrom first, the reverse of observeHomeAddresses. Callers that scan the history
   * forwards rely on this ascending order.
   */
  public override suspend fun getAllHomeAddresses(): List<HomeAddressEntity> {
    val _sql: String = "SELECT * FROM home_addresses ORDER BY effectiveFrom"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _result: MutableList<HomeAddressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeAddressEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEffectiveFrom: String
          _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          // Each coordinate is restored to null from SQL NULL on its own, mirroring the separate
          // null checks in the insert adapter.
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          _item = HomeAddressEntity(_tmpId,_tmpEffectiveFrom,_tmpAddress,_tmpLongitude,_tmpLatitude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by name only; inactive employers are mixed in alphabetically. observeEmployers puts
   * active ones first.
   */
  public override suspend fun getAllEmployers(): List<EmployerEntity> {
    val _sql: String = "SELECT * FROM employers ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<EmployerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmployerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          // Any non-zero stored value counts as active. For example, 1 gives true and 0 gives
          // false.
          _tmpActive = _tmp != 0
          _item = EmployerEntity(_tmpId,_tmpName,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by name only, unlike observeClients, which lists active clients first.
   */
  public override suspend fun getAllClients(): List<ClientEntity> {
    val _sql: String = "SELECT * FROM clients ORDER BY name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item = ClientEntity(_tmpId,_tmpEmployerId,_tmpName,_tmpAddress,_tmpLongitude,_tmpLatitude,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorted by label only; observeVehicles sorts active vehicles first.
   */
  public override suspend fun getAllVehicles(): List<VehicleEntity> {
    val _sql: String = "SELECT * FROM vehicles ORDER BY label"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFiscalPower: Int = getColumnIndexOrThrow(_stmt, "fiscalPower")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
        val _columnIndexOfCalculationId: Int = getColumnIndexOrThrow(_stmt, "calculationId")
        val _result: MutableList<VehicleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFiscalPower: Int
          _tmpFiscalPower = _stmt.getLong(_columnIndexOfFiscalPower).toInt()
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpEffectiveFrom: String
          _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
          val _tmpCalculationId: String?
          if (_stmt.isNull(_columnIndexOfCalculationId)) {
            _tmpCalculationId = null
          } else {
            _tmpCalculationId = _stmt.getText(_columnIndexOfCalculationId)
          }
          _item = VehicleEntity(_tmpId,_tmpLabel,_tmpCategory,_tmpFiscalPower,_tmpActive,_tmpEffectiveFrom,_tmpCalculationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ascending by date, with ties broken by createdAt. Several days on the same date therefore come
   * back in creation order.
   */
  public override suspend fun getAllTravelDays(): List<TravelDayEntity> {
    val _sql: String = "SELECT * FROM travel_days ORDER BY date, createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicleId")
        val _columnIndexOfDeparture: Int = getColumnIndexOrThrow(_stmt, "departure")
        val _columnIndexOfDepartureAddress: Int = getColumnIndexOrThrow(_stmt, "departureAddress")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDestinationAddress: Int = getColumnIndexOrThrow(_stmt, "destinationAddress")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCalculatedKilometers: Int = getColumnIndexOrThrow(_stmt, "calculatedKilometers")
        val _columnIndexOfDeclaredKilometers: Int = getColumnIndexOrThrow(_stmt, "declaredKilometers")
        val _columnIndexOfAdjustmentReason: Int = getColumnIndexOrThrow(_stmt, "adjustmentReason")
        val _columnIndexOfTollsInCents: Int = getColumnIndexOrThrow(_stmt, "tollsInCents")
        val _columnIndexOfParkingInCents: Int = getColumnIndexOrThrow(_stmt, "parkingInCents")
        val _columnIndexOfClosed: Int = getColumnIndexOrThrow(_stmt, "closed")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TravelDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelDayEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpVehicleId: String
          _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpDeparture: String
          _tmpDeparture = _stmt.getText(_columnIndexOfDeparture)
          val _tmpDepartureAddress: String
          _tmpDepartureAddress = _stmt.getText(_columnIndexOfDepartureAddress)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDestinationAddress: String
          _tmpDestinationAddress = _stmt.getText(_columnIndexOfDestinationAddress)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCalculatedKilometers: Double
          _tmpCalculatedKilometers = _stmt.getDouble(_columnIndexOfCalculatedKilometers)
          val _tmpDeclaredKilometers: Double
          _tmpDeclaredKilometers = _stmt.getDouble(_columnIndexOfDeclaredKilometers)
          val _tmpAdjustmentReason: String?
          if (_stmt.isNull(_columnIndexOfAdjustmentReason)) {
            _tmpAdjustmentReason = null
          } else {
            _tmpAdjustmentReason = _stmt.getText(_columnIndexOfAdjustmentReason)
          }
          // Cent amounts are read as Long with no narrowing, so values beyond the Int range are
          // kept.
          val _tmpTollsInCents: Long
          _tmpTollsInCents = _stmt.getLong(_columnIndexOfTollsInCents)
          val _tmpParkingInCents: Long
          _tmpParkingInCents = _stmt.getLong(_columnIndexOfParkingInCents)
          val _tmpClosed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfClosed).toInt()
          _tmpClosed = _tmp != 0
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item = TravelDayEntity(_tmpId,_tmpDate,_tmpEmployerId,_tmpVehicleId,_tmpDeparture,_tmpDepartureAddress,_tmpDestination,_tmpDestinationAddress,_tmpReason,_tmpCalculatedKilometers,_tmpDeclaredKilometers,_tmpAdjustmentReason,_tmpTollsInCents,_tmpParkingInCents,_tmpClosed,_tmpVersion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups legs by travelDayId and orders each group by position. The order of the groups follows
   * travelDayId text, not the day's date.
   */
  public override suspend fun getAllTravelLegs(): List<TravelLegEntity> {
    val _sql: String = "SELECT * FROM travel_legs ORDER BY travelDayId, position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTravelDayId: Int = getColumnIndexOrThrow(_stmt, "travelDayId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfDeparture: Int = getColumnIndexOrThrow(_stmt, "departure")
        val _columnIndexOfDepartureAddress: Int = getColumnIndexOrThrow(_stmt, "departureAddress")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDestinationAddress: Int = getColumnIndexOrThrow(_stmt, "destinationAddress")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCalculatedKilometers: Int = getColumnIndexOrThrow(_stmt, "calculatedKilometers")
        val _columnIndexOfDeclaredKilometers: Int = getColumnIndexOrThrow(_stmt, "declaredKilometers")
        val _columnIndexOfAdjustmentReason: Int = getColumnIndexOrThrow(_stmt, "adjustmentReason")
        val _columnIndexOfVisitOccurrenceId: Int = getColumnIndexOrThrow(_stmt, "visitOccurrenceId")
        val _columnIndexOfVisitTime: Int = getColumnIndexOrThrow(_stmt, "visitTime")
        val _columnIndexOfVisitDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "visitDurationMinutes")
        val _columnIndexOfViaHomeBefore: Int = getColumnIndexOrThrow(_stmt, "viaHomeBefore")
        val _result: MutableList<TravelLegEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelLegEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTravelDayId: String
          _tmpTravelDayId = _stmt.getText(_columnIndexOfTravelDayId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpEmployerId: String?
          if (_stmt.isNull(_columnIndexOfEmployerId)) {
            _tmpEmployerId = null
          } else {
            _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          }
          val _tmpDeparture: String
          _tmpDeparture = _stmt.getText(_columnIndexOfDeparture)
          val _tmpDepartureAddress: String
          _tmpDepartureAddress = _stmt.getText(_columnIndexOfDepartureAddress)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDestinationAddress: String
          _tmpDestinationAddress = _stmt.getText(_columnIndexOfDestinationAddress)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCalculatedKilometers: Double
          _tmpCalculatedKilometers = _stmt.getDouble(_columnIndexOfCalculatedKilometers)
          val _tmpDeclaredKilometers: Double
          _tmpDeclaredKilometers = _stmt.getDouble(_columnIndexOfDeclaredKilometers)
          val _tmpAdjustmentReason: String?
          if (_stmt.isNull(_columnIndexOfAdjustmentReason)) {
            _tmpAdjustmentReason = null
          } else {
            _tmpAdjustmentReason = _stmt.getText(_columnIndexOfAdjustmentReason)
          }
          val _tmpVisitOccurrenceId: String?
          if (_stmt.isNull(_columnIndexOfVisitOccurrenceId)) {
            _tmpVisitOccurrenceId = null
          } else {
            _tmpVisitOccurrenceId = _stmt.getText(_columnIndexOfVisitOccurrenceId)
          }
          val _tmpVisitTime: String?
          if (_stmt.isNull(_columnIndexOfVisitTime)) {
            _tmpVisitTime = null
          } else {
            _tmpVisitTime = _stmt.getText(_columnIndexOfVisitTime)
          }
          // A nullable integer column: NULL gives null, and any stored value is narrowed to Int.
          val _tmpVisitDurationMinutes: Int?
          if (_stmt.isNull(_columnIndexOfVisitDurationMinutes)) {
            _tmpVisitDurationMinutes = null
          } else {
            _tmpVisitDurationMinutes = _stmt.getLong(_columnIndexOfVisitDurationMinutes).toInt()
          }
          val _tmpViaHomeBefore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViaHomeBefore).toInt()
          _tmpViaHomeBefore = _tmp != 0
          _item = TravelLegEntity(_tmpId,_tmpTravelDayId,_tmpPosition,_tmpClientId,_tmpEmployerId,_tmpDeparture,_tmpDepartureAddress,_tmpDestination,_tmpDestinationAddress,_tmpReason,_tmpCalculatedKilometers,_tmpDeclaredKilometers,_tmpAdjustmentReason,_tmpVisitOccurrenceId,_tmpVisitTime,_tmpVisitDurationMinutes,_tmpViaHomeBefore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest month first. month is text, so the order is that of the stored strings.
   */
  public override suspend fun getAllAllowances(): List<MonthlyAllowanceEntity> {
    val _sql: String = "SELECT * FROM monthly_allowances ORDER BY month"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfAmountInCents: Int = getColumnIndexOrThrow(_stmt, "amountInCents")
        val _columnIndexOfIncludedInTaxableNet: Int = getColumnIndexOrThrow(_stmt,
            "includedInTaxableNet")
        val _result: MutableList<MonthlyAllowanceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyAllowanceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(_columnIndexOfMonth)
          val _tmpAmountInCents: Long
          _tmpAmountInCents = _stmt.getLong(_columnIndexOfAmountInCents)
          val _tmpIncludedInTaxableNet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIncludedInTaxableNet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIncludedInTaxableNet).toInt()
          }
          // Rebuilds the tri-state flag: NULL gives null, 0 gives false and any other value gives
          // true. For example, a stored 1 becomes true.
          _tmpIncludedInTaxableNet = _tmp?.let { it != 0 }
          _item = MonthlyAllowanceEntity(_tmpId,_tmpEmployerId,_tmpMonth,_tmpAmountInCents,_tmpIncludedInTaxableNet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the settings row with id 'main', or null while that row does not exist. Rows with other
   * ids never appear here.
   */
  public override fun observeSettings(): Flow<AppSettingsEntity?> {
    // The id is written into the SQL as a literal, so no parameter is bound. Saving settings under
    // any other id would not be seen by this Flow.
    val _sql: String = "SELECT * FROM app_settings WHERE id = 'main'"
    // Re-runs after any write to app_settings, including writes to rows other than 'main'. Such
    // writes produce a new emission with the same content.
    return createFlow(__db, false, arrayOf("app_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHomeAddress: Int = getColumnIndexOrThrow(_stmt, "homeAddress")
        val _result: AppSettingsEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHomeAddress: String
          _tmpHomeAddress = _stmt.getText(_columnIndexOfHomeAddress)
          _result = AppSettingsEntity(_tmpId,_tmpHomeAddress)
        } else {
          // No row yet gives null, so collectors must handle missing settings.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest effectiveFrom first, so the first element is the address with the latest effectiveFrom
   * value.
   */
  public override fun observeHomeAddresses(): Flow<List<HomeAddressEntity>> {
    val _sql: String = "SELECT * FROM home_addresses ORDER BY effectiveFrom DESC"
    return createFlow(__db, false, arrayOf("home_addresses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _result: MutableList<HomeAddressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeAddressEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEffectiveFrom: String
          _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          _item = HomeAddressEntity(_tmpId,_tmpEffectiveFrom,_tmpAddress,_tmpLongitude,_tmpLatitude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * active DESC puts the value 1 before 0, so active employers come first, and each group is
   * sorted by name.
   */
  public override fun observeEmployers(): Flow<List<EmployerEntity>> {
    val _sql: String = "SELECT * FROM employers ORDER BY active DESC, name"
    return createFlow(__db, false, arrayOf("employers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<EmployerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EmployerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item = EmployerEntity(_tmpId,_tmpName,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Active clients first, then inactive ones, each group sorted by name.
   */
  public override fun observeClients(): Flow<List<ClientEntity>> {
    val _sql: String = "SELECT * FROM clients ORDER BY active DESC, name"
    return createFlow(__db, false, arrayOf("clients")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<ClientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item = ClientEntity(_tmpId,_tmpEmployerId,_tmpName,_tmpAddress,_tmpLongitude,_tmpLatitude,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts legs that reference the client. Together with countClientVisitRules, this shows whether
   * a client is still referenced.
   */
  public override suspend fun countClientTravelLegs(clientId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM travel_legs WHERE clientId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _result: Int
        // COUNT(*) returns one row, so this branch always runs for this query.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Active vehicles first, then by label within each group.
   */
  public override fun observeVehicles(): Flow<List<VehicleEntity>> {
    val _sql: String = "SELECT * FROM vehicles ORDER BY active DESC, label"
    return createFlow(__db, false, arrayOf("vehicles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfFiscalPower: Int = getColumnIndexOrThrow(_stmt, "fiscalPower")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
        val _columnIndexOfCalculationId: Int = getColumnIndexOrThrow(_stmt, "calculationId")
        val _result: MutableList<VehicleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VehicleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpFiscalPower: Int
          _tmpFiscalPower = _stmt.getLong(_columnIndexOfFiscalPower).toInt()
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpEffectiveFrom: String
          _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
          val _tmpCalculationId: String?
          if (_stmt.isNull(_columnIndexOfCalculationId)) {
            _tmpCalculationId = null
          } else {
            _tmpCalculationId = _stmt.getText(_columnIndexOfCalculationId)
          }
          _item = VehicleEntity(_tmpId,_tmpLabel,_tmpCategory,_tmpFiscalPower,_tmpActive,_tmpEffectiveFrom,_tmpCalculationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Most recent date first. Within a date, the latest createdAt comes first, the reverse of
   * getAllTravelDays.
   */
  public override fun observeTravelDays(): Flow<List<TravelDayEntity>> {
    val _sql: String = "SELECT * FROM travel_days ORDER BY date DESC, createdAt DESC"
    return createFlow(__db, false, arrayOf("travel_days")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfVehicleId: Int = getColumnIndexOrThrow(_stmt, "vehicleId")
        val _columnIndexOfDeparture: Int = getColumnIndexOrThrow(_stmt, "departure")
        val _columnIndexOfDepartureAddress: Int = getColumnIndexOrThrow(_stmt, "departureAddress")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDestinationAddress: Int = getColumnIndexOrThrow(_stmt, "destinationAddress")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCalculatedKilometers: Int = getColumnIndexOrThrow(_stmt, "calculatedKilometers")
        val _columnIndexOfDeclaredKilometers: Int = getColumnIndexOrThrow(_stmt, "declaredKilometers")
        val _columnIndexOfAdjustmentReason: Int = getColumnIndexOrThrow(_stmt, "adjustmentReason")
        val _columnIndexOfTollsInCents: Int = getColumnIndexOrThrow(_stmt, "tollsInCents")
        val _columnIndexOfParkingInCents: Int = getColumnIndexOrThrow(_stmt, "parkingInCents")
        val _columnIndexOfClosed: Int = getColumnIndexOrThrow(_stmt, "closed")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TravelDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelDayEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpVehicleId: String
          _tmpVehicleId = _stmt.getText(_columnIndexOfVehicleId)
          val _tmpDeparture: String
          _tmpDeparture = _stmt.getText(_columnIndexOfDeparture)
          val _tmpDepartureAddress: String
          _tmpDepartureAddress = _stmt.getText(_columnIndexOfDepartureAddress)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDestinationAddress: String
          _tmpDestinationAddress = _stmt.getText(_columnIndexOfDestinationAddress)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCalculatedKilometers: Double
          _tmpCalculatedKilometers = _stmt.getDouble(_columnIndexOfCalculatedKilometers)
          val _tmpDeclaredKilometers: Double
          _tmpDeclaredKilometers = _stmt.getDouble(_columnIndexOfDeclaredKilometers)
          val _tmpAdjustmentReason: String?
          if (_stmt.isNull(_columnIndexOfAdjustmentReason)) {
            _tmpAdjustmentReason = null
          } else {
            _tmpAdjustmentReason = _stmt.getText(_columnIndexOfAdjustmentReason)
          }
          val _tmpTollsInCents: Long
          _tmpTollsInCents = _stmt.getLong(_columnIndexOfTollsInCents)
          val _tmpParkingInCents: Long
          _tmpParkingInCents = _stmt.getLong(_columnIndexOfParkingInCents)
          val _tmpClosed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfClosed).toInt()
          _tmpClosed = _tmp != 0
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item = TravelDayEntity(_tmpId,_tmpDate,_tmpEmployerId,_tmpVehicleId,_tmpDeparture,_tmpDepartureAddress,_tmpDestination,_tmpDestinationAddress,_tmpReason,_tmpCalculatedKilometers,_tmpDeclaredKilometers,_tmpAdjustmentReason,_tmpTollsInCents,_tmpParkingInCents,_tmpClosed,_tmpVersion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same order as getAllTravelLegs. The Flow re-emits after any write to travel_legs, not only
   * writes to one day's legs.
   */
  public override fun observeTravelLegs(): Flow<List<TravelLegEntity>> {
    val _sql: String = "SELECT * FROM travel_legs ORDER BY travelDayId, position"
    return createFlow(__db, false, arrayOf("travel_legs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTravelDayId: Int = getColumnIndexOrThrow(_stmt, "travelDayId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfDeparture: Int = getColumnIndexOrThrow(_stmt, "departure")
        val _columnIndexOfDepartureAddress: Int = getColumnIndexOrThrow(_stmt, "departureAddress")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfDestinationAddress: Int = getColumnIndexOrThrow(_stmt, "destinationAddress")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCalculatedKilometers: Int = getColumnIndexOrThrow(_stmt, "calculatedKilometers")
        val _columnIndexOfDeclaredKilometers: Int = getColumnIndexOrThrow(_stmt, "declaredKilometers")
        val _columnIndexOfAdjustmentReason: Int = getColumnIndexOrThrow(_stmt, "adjustmentReason")
        val _columnIndexOfVisitOccurrenceId: Int = getColumnIndexOrThrow(_stmt, "visitOccurrenceId")
        val _columnIndexOfVisitTime: Int = getColumnIndexOrThrow(_stmt, "visitTime")
        val _columnIndexOfVisitDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "visitDurationMinutes")
        val _columnIndexOfViaHomeBefore: Int = getColumnIndexOrThrow(_stmt, "viaHomeBefore")
        val _result: MutableList<TravelLegEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelLegEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTravelDayId: String
          _tmpTravelDayId = _stmt.getText(_columnIndexOfTravelDayId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpEmployerId: String?
          if (_stmt.isNull(_columnIndexOfEmployerId)) {
            _tmpEmployerId = null
          } else {
            _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          }
          val _tmpDeparture: String
          _tmpDeparture = _stmt.getText(_columnIndexOfDeparture)
          val _tmpDepartureAddress: String
          _tmpDepartureAddress = _stmt.getText(_columnIndexOfDepartureAddress)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpDestinationAddress: String
          _tmpDestinationAddress = _stmt.getText(_columnIndexOfDestinationAddress)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCalculatedKilometers: Double
          _tmpCalculatedKilometers = _stmt.getDouble(_columnIndexOfCalculatedKilometers)
          val _tmpDeclaredKilometers: Double
          _tmpDeclaredKilometers = _stmt.getDouble(_columnIndexOfDeclaredKilometers)
          val _tmpAdjustmentReason: String?
          if (_stmt.isNull(_columnIndexOfAdjustmentReason)) {
            _tmpAdjustmentReason = null
          } else {
            _tmpAdjustmentReason = _stmt.getText(_columnIndexOfAdjustmentReason)
          }
          val _tmpVisitOccurrenceId: String?
          if (_stmt.isNull(_columnIndexOfVisitOccurrenceId)) {
            _tmpVisitOccurrenceId = null
          } else {
            _tmpVisitOccurrenceId = _stmt.getText(_columnIndexOfVisitOccurrenceId)
          }
          val _tmpVisitTime: String?
          if (_stmt.isNull(_columnIndexOfVisitTime)) {
            _tmpVisitTime = null
          } else {
            _tmpVisitTime = _stmt.getText(_columnIndexOfVisitTime)
          }
          val _tmpVisitDurationMinutes: Int?
          if (_stmt.isNull(_columnIndexOfVisitDurationMinutes)) {
            _tmpVisitDurationMinutes = null
          } else {
            _tmpVisitDurationMinutes = _stmt.getLong(_columnIndexOfVisitDurationMinutes).toInt()
          }
          val _tmpViaHomeBefore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViaHomeBefore).toInt()
          _tmpViaHomeBefore = _tmp != 0
          _item = TravelLegEntity(_tmpId,_tmpTravelDayId,_tmpPosition,_tmpClientId,_tmpEmployerId,_tmpDeparture,_tmpDepartureAddress,_tmpDestination,_tmpDestinationAddress,_tmpReason,_tmpCalculatedKilometers,_tmpDeclaredKilometers,_tmpAdjustmentReason,_tmpVisitOccurrenceId,_tmpVisitTime,_tmpVisitDurationMinutes,_tmpViaHomeBefore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the days on a date other than the one with excludedId. For example, with three days on
   * a date where one is being edited, passing that day's id returns 2.
   */
  public override suspend fun countOtherTravelDaysOnDate(date: String, excludedId: String): Int {
    // id != ? removes only the row being edited. An excludedId that matches nothing leaves every
    // day on that date in the count.
    val _sql: String = "SELECT COUNT(*) FROM travel_days WHERE date = ? AND id != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // The second placeholder is the excluded id, so the bind order must follow the order of
        // the ? marks in the SQL.
        _argIndex = 2
        _stmt.bindText(_argIndex, excludedId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest month first, the reverse of getAllAllowances.
   */
  public override fun observeAllowances(): Flow<List<MonthlyAllowanceEntity>> {
    val _sql: String = "SELECT * FROM monthly_allowances ORDER BY month DESC"
    return createFlow(__db, false, arrayOf("monthly_allowances")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEmployerId: Int = getColumnIndexOrThrow(_stmt, "employerId")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfAmountInCents: Int = getColumnIndexOrThrow(_stmt, "amountInCents")
        val _columnIndexOfIncludedInTaxableNet: Int = getColumnIndexOrThrow(_stmt,
            "includedInTaxableNet")
        val _result: MutableList<MonthlyAllowanceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyAllowanceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEmployerId: String
          _tmpEmployerId = _stmt.getText(_columnIndexOfEmployerId)
          val _tmpMonth: String
          _tmpMonth = _stmt.getText(_columnIndexOfMonth)
          val _tmpAmountInCents: Long
          _tmpAmountInCents = _stmt.getLong(_columnIndexOfAmountInCents)
          val _tmpIncludedInTaxableNet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIncludedInTaxableNet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIncludedInTaxableNet).toInt()
          }
          _tmpIncludedInTaxableNet = _tmp?.let { it != 0 }
          _item = MonthlyAllowanceEntity(_tmpId,_tmpEmployerId,_tmpMonth,_tmpAmountInCents,_tmpIncludedInTaxableNet)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one rule by id. An id that is not stored deletes nothing and raises no error.
   */
  public override suspend fun deleteRecurringVisit(id: String) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM recurring_visits WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE produces no rows, so a single step runs it. The number of affected rows is not
        // returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Addresses only the travel_days row. deleteTravelLegsForDay is the method here that removes
   * that day's legs explicitly.
   */
  public override suspend fun deleteTravelDay(id: String) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM travel_days WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every recurring visit rule in one statement, inside its own transaction.
   */
  public override suspend fun clearRecurringVisits() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM recurring_visits"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the client without checking for references. deleteClientIfUnused is the transactional
   * variant that returns a Boolean.
   */
  public override suspend fun deleteClient(clientId: String) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM clients WHERE id = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every leg of one day. A day with no legs is a no-op.
   */
  public override suspend fun deleteTravelLegsForDay(travelDayId: String) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM travel_legs WHERE travelDayId = ?"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, travelDayId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every allowance. The table itself stays in place.
   */
  public override suspend fun clearAllowances() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM monthly_allowances"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all legs, whatever day they belong to.
   */
  public override suspend fun clearTravelLegs() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM travel_legs"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all travel days. Legs are cleared separately by clearTravelLegs.
   */
  public override suspend fun clearTravelDays() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM travel_days"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every client row.
   */
  public override suspend fun clearClients() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM clients"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the whole home address history.
   */
  public override suspend fun clearHomeAddresses() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM home_addresses"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all settings rows, including 'main', so observeSettings then emits null.
   */
  public override suspend fun clearSettings() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM app_settings"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every vehicle row.
   */
  public override suspend fun clearVehicles() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM vehicles"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every employer row.
   */
  public override suspend fun clearEmployers() {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM employers"
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lets Room ask which type converters this DAO needs.
   */
  public companion object {
    /**
     * Empty, because every column maps directly to text, integer or real values, with booleans
     * written by hand as 1 and 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
