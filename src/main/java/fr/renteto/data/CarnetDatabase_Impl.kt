/*
 * Defines the Room database class that creates, opens, checks and clears a local SQLite store of
 * nine tables: employers, clients, vehicles, travel days and their legs, monthly allowances,
 * settings, dated home addresses and recurring client visits. Room asks the open delegate to build
 * every table on a fresh file, to turn on foreign-key enforcement and start change tracking on
 * each open, and to compare the live schema with the expected one. The invalidation tracker and
 * clear routine work on the same nine table names. The single DAO is built lazily and shared from
 * then on.
 */
package fr.renteto.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room subclass of CarnetDatabase; callers reach rows only through carnetDao(), and the schema
 * text here must stay in step, table by table, with the expectations in onValidateSchema.
 */
@Suppress("UNCHECKED_CAST")
public class CarnetDatabase_Impl : CarnetDatabase() {
  /**
   * Built on first access and then reused, so every carnetDao() call returns the same instance
   * bound to this database. Kotlin's default lazy mode is synchronized, so two threads asking at
   * once still share one instance.
   */
  private val _carnetDao: Lazy<CarnetDao> = lazy {
    CarnetDao_Impl(this)
  }

  /**
   * Supplies the callbacks Room uses when the file is created, opened, migrated or checked; a new
   * delegate object is built on each call.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 9. The first hash must equal the value written into
    // room_master_table below; a stored hash that differs means the file holds another schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, "1924fb71a893539b4508203833e39ae3", "503bd49e43538b7a3f25280f9299fbbc") {
      // Runs on a new database file. Each statement uses IF NOT EXISTS, so tables or indexes
      // already present are left as they are rather than raising an error.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `employers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // ON DELETE RESTRICT on employerId means an employer cannot be deleted while any client
        // still points at it, but only while foreign keys are on, which onOpen ensures.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`id` TEXT NOT NULL, `employerId` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`employerId`) REFERENCES `employers`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_clients_employerId` ON `clients` (`employerId`)")
        // Rows inserted without an effectiveFrom get the text '1900-01-01'. onValidateSchema
        // expects the same default, written with its quotes, so changing one requires changing the
        // other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vehicles` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `category` TEXT NOT NULL, `fiscalPower` INTEGER NOT NULL, `active` INTEGER NOT NULL, `effectiveFrom` TEXT NOT NULL DEFAULT '1900-01-01', `calculationId` TEXT, PRIMARY KEY(`id`))")
        // A travel day must reference an existing employer and vehicle, and both references
        // RESTRICT deletion. Tolls and parking are whole cents in INTEGER columns, while
        // kilometres are REAL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `travel_days` (`id` TEXT NOT NULL, `date` TEXT NOT NULL, `employerId` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `departure` TEXT NOT NULL, `departureAddress` TEXT NOT NULL, `destination` TEXT NOT NULL, `destinationAddress` TEXT NOT NULL, `reason` TEXT NOT NULL, `calculatedKilometers` REAL NOT NULL, `declaredKilometers` REAL NOT NULL, `adjustmentReason` TEXT, `tollsInCents` INTEGER NOT NULL, `parkingInCents` INTEGER NOT NULL, `closed` INTEGER NOT NULL, `version` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`employerId`) REFERENCES `employers`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_days_employerId` ON `travel_days` (`employerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_days_vehicleId` ON `travel_days` (`vehicleId`)")
        // Deleting a travel day CASCADEs to its legs. Deleting a client keeps its legs but sets
        // their clientId to NULL. employerId here is nullable and has no foreign key, so it is
        // never checked against employers. viaHomeBefore defaults to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `travel_legs` (`id` TEXT NOT NULL, `travelDayId` TEXT NOT NULL, `position` INTEGER NOT NULL, `clientId` TEXT, `employerId` TEXT, `departure` TEXT NOT NULL, `departureAddress` TEXT NOT NULL, `destination` TEXT NOT NULL, `destinationAddress` TEXT NOT NULL, `reason` TEXT NOT NULL, `calculatedKilometers` REAL NOT NULL, `declaredKilometers` REAL NOT NULL, `adjustmentReason` TEXT, `visitOccurrenceId` TEXT, `visitTime` TEXT, `visitDurationMinutes` INTEGER, `viaHomeBefore` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`travelDayId`) REFERENCES `travel_days`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`clientId`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_legs_travelDayId` ON `travel_legs` (`travelDayId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_legs_clientId` ON `travel_legs` (`clientId`)")
        // No two legs of one travel day may share a position. For example, a single UPDATE that
        // moves the leg at position 1 to position 2 fails while another leg of that day still
        // holds position 2.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_travel_legs_travelDayId_position` ON `travel_legs` (`travelDayId`, `position`)")
        // includedInTaxableNet is a nullable INTEGER, so it can be NULL as well as 0 or 1. The
        // amount is held in cents.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monthly_allowances` (`id` TEXT NOT NULL, `employerId` TEXT NOT NULL, `month` TEXT NOT NULL, `amountInCents` INTEGER NOT NULL, `includedInTaxableNet` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`employerId`) REFERENCES `employers`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monthly_allowances_employerId` ON `monthly_allowances` (`employerId`)")
        // At most one allowance row exists per employer and month; inserting a second one for the
        // same pair raises a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_monthly_allowances_employerId_month` ON `monthly_allowances` (`employerId`, `month`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` TEXT NOT NULL, `homeAddress` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Home addresses have no foreign keys and no index; coordinates are nullable, like those
        // of clients.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `home_addresses` (`id` TEXT NOT NULL, `effectiveFrom` TEXT NOT NULL, `address` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, PRIMARY KEY(`id`))")
        // A recurring visit needs an existing client and vehicle, and both RESTRICT deletion.
        // Combined with travel_legs, deleting a client fails while any visit refers to it;
        // otherwise the deletion clears clientId in its legs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recurring_visits` (`id` TEXT NOT NULL, `clientId` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `frequency` TEXT NOT NULL, `interval` INTEGER NOT NULL, `weekdays` TEXT NOT NULL, `times` TEXT NOT NULL, `durationMinutes` INTEGER NOT NULL, `excluded` TEXT NOT NULL, `stoppedFrom` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`clientId`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_visits_clientId` ON `recurring_visits` (`clientId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_visits_vehicleId` ON `recurring_visits` (`vehicleId`)")
        // room_master_table stores the schema identity hash that Room reads back on open. It is
        // not one of the entity tables, so dropAllTables, clearAllTables and the tracker leave it
        // out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps one row, so running this again overwrites the hash
        // rather than adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1924fb71a893539b4508203833e39ae3')")
      }

      // Drops the nine entity tables; SQLite removes each table's indexes along with it.
      // room_master_table is not dropped here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `employers`")
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `vehicles`")
        connection.execSQL("DROP TABLE IF EXISTS `travel_days`")
        connection.execSQL("DROP TABLE IF EXISTS `travel_legs`")
        connection.execSQL("DROP TABLE IF EXISTS `monthly_allowances`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `home_addresses`")
        connection.execSQL("DROP TABLE IF EXISTS `recurring_visits`")
      }

      // Called after createAllTables on a new file; it adds no extra setup.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts Room's change tracking on this connection, so queries observing the nine tables
        // are notified when those tables change.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step on the connection being upgraded.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected description of each table, reads the real one from the file, and stops
      // at the first mismatch. The result is valid only when all nine tables match. Tables are
      // checked in a fixed order, so only the first differing table is reported.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsEmployers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TableInfo.Column takes name, SQL type, not-null flag, primary-key position, default
        // value and origin. Position 1 marks the only primary-key column; 0 marks a column outside
        // the key.
        _columnsEmployers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmployers.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmployers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmployers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEmployers: TableInfo = TableInfo("employers", _columnsEmployers, _foreignKeysEmployers, _indicesEmployers)
        // Reads the live column, foreign-key and index layout of the named table through this
        // connection.
        val _existingEmployers: TableInfo = read(connection, "employers")
        // On a mismatch the message names the table and its entity class, then prints the expected
        // and found layouts so the difference can be read directly.
        if (!_infoEmployers.equals(_existingEmployers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |employers(fr.renteto.data.EmployerEntity).
              | Expected:
              |""".trimMargin() + _infoEmployers + """
              |
              | Found:
              |""".trimMargin() + _existingEmployers)
        }
        val _columnsClients: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClients.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("employerId", TableInfo.Column("employerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns. RESTRICT then NO ACTION mirrors the ON DELETE RESTRICT
        // ON UPDATE NO ACTION clause in the CREATE TABLE for clients.
        _foreignKeysClients.add(TableInfo.ForeignKey("employers", "RESTRICT", "NO ACTION", listOf("employerId"), listOf("id")))
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. This is a non-unique
        // ascending index on employerId, matching index_clients_employerId.
        _indicesClients.add(TableInfo.Index("index_clients_employerId", false, listOf("employerId"), listOf("ASC")))
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients, _indicesClients)
        val _existingClients: TableInfo = read(connection, "clients")
        if (!_infoClients.equals(_existingClients)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |clients(fr.renteto.data.ClientEntity).
              | Expected:
              |""".trimMargin() + _infoClients + """
              |
              | Found:
              |""".trimMargin() + _existingClients)
        }
        val _columnsVehicles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVehicles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("fiscalPower", TableInfo.Column("fiscalPower", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, quotes included, so it must match the DEFAULT
        // clause in the vehicles CREATE TABLE exactly.
        _columnsVehicles.put("effectiveFrom", TableInfo.Column("effectiveFrom", "TEXT", true, 0, "'1900-01-01'", TableInfo.CREATED_FROM_ENTITY))
        // calculationId is the only nullable vehicle column and has no foreign key.
        _columnsVehicles.put("calculationId", TableInfo.Column("calculationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVehicles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVehicles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVehicles: TableInfo = TableInfo("vehicles", _columnsVehicles, _foreignKeysVehicles, _indicesVehicles)
        val _existingVehicles: TableInfo = read(connection, "vehicles")
        if (!_infoVehicles.equals(_existingVehicles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vehicles(fr.renteto.data.VehicleEntity).
              | Expected:
              |""".trimMargin() + _infoVehicles + """
              |
              | Found:
              |""".trimMargin() + _existingVehicles)
        }
        val _columnsTravelDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTravelDays.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("employerId", TableInfo.Column("employerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("vehicleId", TableInfo.Column("vehicleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("departure", TableInfo.Column("departure", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("departureAddress", TableInfo.Column("departureAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("destination", TableInfo.Column("destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("destinationAddress", TableInfo.Column("destinationAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both kilometre columns are REAL and not null, so a row always carries a calculated and a
        // declared distance, even when they are equal.
        _columnsTravelDays.put("calculatedKilometers", TableInfo.Column("calculatedKilometers", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("declaredKilometers", TableInfo.Column("declaredKilometers", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("adjustmentReason", TableInfo.Column("adjustmentReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("tollsInCents", TableInfo.Column("tollsInCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("parkingInCents", TableInfo.Column("parkingInCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("closed", TableInfo.Column("closed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // version is a not-null INTEGER in travel_days. No default is declared, so every insert
        // must supply it.
        _columnsTravelDays.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelDays.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTravelDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTravelDays.add(TableInfo.ForeignKey("employers", "RESTRICT", "NO ACTION", listOf("employerId"), listOf("id")))
        _foreignKeysTravelDays.add(TableInfo.ForeignKey("vehicles", "RESTRICT", "NO ACTION", listOf("vehicleId"), listOf("id")))
        val _indicesTravelDays: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTravelDays.add(TableInfo.Index("index_travel_days_employerId", false, listOf("employerId"), listOf("ASC")))
        _indicesTravelDays.add(TableInfo.Index("index_travel_days_vehicleId", false, listOf("vehicleId"), listOf("ASC")))
        val _infoTravelDays: TableInfo = TableInfo("travel_days", _columnsTravelDays, _foreignKeysTravelDays, _indicesTravelDays)
        val _existingTravelDays: TableInfo = read(connection, "travel_days")
        if (!_infoTravelDays.equals(_existingTravelDays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |travel_days(fr.renteto.data.TravelDayEntity).
              | Expected:
              |""".trimMargin() + _infoTravelDays + """
              |
              | Found:
              |""".trimMargin() + _existingTravelDays)
        }
        val _columnsTravelLegs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTravelLegs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("travelDayId", TableInfo.Column("travelDayId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("clientId", TableInfo.Column("clientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // employerId on legs is nullable and gets no foreign-key entry below, in line with its
        // CREATE TABLE; adding a key here without changing that statement would make validation
        // fail.
        _columnsTravelLegs.put("employerId", TableInfo.Column("employerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("departure", TableInfo.Column("departure", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("departureAddress", TableInfo.Column("departureAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("destination", TableInfo.Column("destination", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("destinationAddress", TableInfo.Column("destinationAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("calculatedKilometers", TableInfo.Column("calculatedKilometers", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("declaredKilometers", TableInfo.Column("declaredKilometers", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("adjustmentReason", TableInfo.Column("adjustmentReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("visitOccurrenceId", TableInfo.Column("visitOccurrenceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("visitTime", TableInfo.Column("visitTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelLegs.put("visitDurationMinutes", TableInfo.Column("visitDurationMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the text "0", matching DEFAULT 0 in the travel_legs statement.
        _columnsTravelLegs.put("viaHomeBefore", TableInfo.Column("viaHomeBefore", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTravelLegs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE and SET NULL must match the travel_legs DDL word for word, or opening an
        // existing file reports a schema mismatch.
        _foreignKeysTravelLegs.add(TableInfo.ForeignKey("travel_days", "CASCADE", "NO ACTION", listOf("travelDayId"), listOf("id")))
        _foreignKeysTravelLegs.add(TableInfo.ForeignKey("clients", "SET NULL", "NO ACTION", listOf("clientId"), listOf("id")))
        val _indicesTravelLegs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTravelLegs.add(TableInfo.Index("index_travel_legs_travelDayId", false, listOf("travelDayId"), listOf("ASC")))
        _indicesTravelLegs.add(TableInfo.Index("index_travel_legs_clientId", false, listOf("clientId"), listOf("ASC")))
        // The unique flag is true and the order follows the column list, travelDayId then
        // position, as in index_travel_legs_travelDayId_position.
        _indicesTravelLegs.add(TableInfo.Index("index_travel_legs_travelDayId_position", true, listOf("travelDayId", "position"), listOf("ASC", "ASC")))
        val _infoTravelLegs: TableInfo = TableInfo("travel_legs", _columnsTravelLegs, _foreignKeysTravelLegs, _indicesTravelLegs)
        val _existingTravelLegs: TableInfo = read(connection, "travel_legs")
        if (!_infoTravelLegs.equals(_existingTravelLegs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |travel_legs(fr.renteto.data.TravelLegEntity).
              | Expected:
              |""".trimMargin() + _infoTravelLegs + """
              |
              | Found:
              |""".trimMargin() + _existingTravelLegs)
        }
        val _columnsMonthlyAllowances: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMonthlyAllowances.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyAllowances.put("employerId", TableInfo.Column("employerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyAllowances.put("month", TableInfo.Column("month", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyAllowances.put("amountInCents", TableInfo.Column("amountInCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable, so validation fails if the file declares this column NOT NULL.
        _columnsMonthlyAllowances.put("includedInTaxableNet", TableInfo.Column("includedInTaxableNet", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonthlyAllowances: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMonthlyAllowances.add(TableInfo.ForeignKey("employers", "RESTRICT", "NO ACTION", listOf("employerId"), listOf("id")))
        val _indicesMonthlyAllowances: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMonthlyAllowances.add(TableInfo.Index("index_monthly_allowances_employerId", false, listOf("employerId"), listOf("ASC")))
        // The unique pair (employerId, month) gives one allowance per employer per month; it sits
        // alongside the plain employerId index.
        _indicesMonthlyAllowances.add(TableInfo.Index("index_monthly_allowances_employerId_month", true, listOf("employerId", "month"), listOf("ASC", "ASC")))
        val _infoMonthlyAllowances: TableInfo = TableInfo("monthly_allowances", _columnsMonthlyAllowances, _foreignKeysMonthlyAllowances, _indicesMonthlyAllowances)
        val _existingMonthlyAllowances: TableInfo = read(connection, "monthly_allowances")
        if (!_infoMonthlyAllowances.equals(_existingMonthlyAllowances)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |monthly_allowances(fr.renteto.data.MonthlyAllowanceEntity).
              | Expected:
              |""".trimMargin() + _infoMonthlyAllowances + """
              |
              | Found:
              |""".trimMargin() + _existingMonthlyAllowances)
        }
        // app_settings has a text key and a required homeAddress, with no keys or indexes linking
        // it to other tables.
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSettings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("homeAddress", TableInfo.Column("homeAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_settings(fr.renteto.data.AppSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoAppSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAppSettings)
        }
        val _columnsHomeAddresses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHomeAddresses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // effectiveFrom is required and has no default, unlike the vehicles column of the same
        // name.
        _columnsHomeAddresses.put("effectiveFrom", TableInfo.Column("effectiveFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHomeAddresses.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHomeAddresses.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHomeAddresses.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHomeAddresses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHomeAddresses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHomeAddresses: TableInfo = TableInfo("home_addresses", _columnsHomeAddresses, _foreignKeysHomeAddresses, _indicesHomeAddresses)
        val _existingHomeAddresses: TableInfo = read(connection, "home_addresses")
        if (!_infoHomeAddresses.equals(_existingHomeAddresses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |home_addresses(fr.renteto.data.HomeAddressEntity).
              | Expected:
              |""".trimMargin() + _infoHomeAddresses + """
              |
              | Found:
              |""".trimMargin() + _existingHomeAddresses)
        }
        // recurring_visits is the last table checked, so it is reported only when all eight
        // earlier tables match.
        val _columnsRecurringVisits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecurringVisits.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("vehicleId", TableInfo.Column("vehicleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("frequency", TableInfo.Column("frequency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("interval", TableInfo.Column("interval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("weekdays", TableInfo.Column("weekdays", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("times", TableInfo.Column("times", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("durationMinutes", TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // excluded, weekdays and times are required TEXT columns; the stored text format is not
        // set out anywhere in this class.
        _columnsRecurringVisits.put("excluded", TableInfo.Column("excluded", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecurringVisits.put("stoppedFrom", TableInfo.Column("stoppedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecurringVisits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRecurringVisits.add(TableInfo.ForeignKey("clients", "RESTRICT", "NO ACTION", listOf("clientId"), listOf("id")))
        _foreignKeysRecurringVisits.add(TableInfo.ForeignKey("vehicles", "RESTRICT", "NO ACTION", listOf("vehicleId"), listOf("id")))
        val _indicesRecurringVisits: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecurringVisits.add(TableInfo.Index("index_recurring_visits_clientId", false, listOf("clientId"), listOf("ASC")))
        _indicesRecurringVisits.add(TableInfo.Index("index_recurring_visits_vehicleId", false, listOf("vehicleId"), listOf("ASC")))
        val _infoRecurringVisits: TableInfo = TableInfo("recurring_visits", _columnsRecurringVisits, _foreignKeysRecurringVisits, _indicesRecurringVisits)
        val _existingRecurringVisits: TableInfo = read(connection, "recurring_visits")
        if (!_infoRecurringVisits.equals(_existingRecurringVisits)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recurring_visits(fr.renteto.data.RecurringVisitEntity).
              | Expected:
              |""".trimMargin() + _infoRecurringVisits + """
              |
              | Found:
              |""".trimMargin() + _existingRecurringVisits)
        }
        // Reached only after all nine tables have compared equal, so Room continues opening the
        // database.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room uses this delegate for the create, open, migrate and validate callbacks of this
    // instance.
    return _openDelegate
  }

  /**
   * Registers the nine entity tables for change notifications. Both maps are empty, so no table is
   * treated as a shadow of another and no view depends on any table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "employers", "clients", "vehicles", "travel_days", "travel_legs", "monthly_allowances", "app_settings", "home_addresses", "recurring_visits")
  }

  /**
   * Empties the nine entity tables but keeps their structure and room_master_table. The true flag
   * tells Room these tables declare foreign keys, which matters because the list deletes parents
   * such as clients before their child legs.
   */
  public override fun clearAllTables() {
    super.performClear(true, "clients", "travel_days", "monthly_allowances", "employers", "recurring_visits", "vehicles", "travel_legs", "app_settings", "home_addresses")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation needs, so Room can check
   * that each one was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CarnetDao::class, CarnetDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so this database needs no auto-migration spec instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class adds no automatic schema steps between versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy field; the first call builds CarnetDao_Impl with this database, and later
   * calls return that same object.
   */
  public override fun carnetDao(): CarnetDao = _carnetDao.value
}
