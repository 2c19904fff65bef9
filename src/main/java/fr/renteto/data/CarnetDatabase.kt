/*
 * Defines the Room database for employers, vehicles, clients, travel days and legs, monthly
 * allowances, settings, home addresses and recurring visits at schema version 9. It hands out one
 * shared instance per process through get. On first use, get builds the database under a fixed
 * file name and registers a chain of hand-written migrations. Room runs each step from the stored
 * version up to 9 in order, so a file at version 3 passes through 3→4, then 4→5, and so on. No
 * destructive fallback is configured, so a missing step makes opening the database fail instead of
 * wiping data.
 */
package fr.renteto.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [EmployerEntity::class, VehicleEntity::class, ClientEntity::class, TravelDayEntity::class, TravelLegEntity::class, MonthlyAllowanceEntity::class, AppSettingsEntity::class, HomeAddressEntity::class, RecurringVisitEntity::class],
    version = 9,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass. Each migration must leave tables exactly as the entities
 * describe them, or Room's schema check rejects the upgraded file.
 */
abstract class CarnetDatabase : RoomDatabase() {
    abstract fun carnetDao(): CarnetDao

    companion object {
        /**
         * Volatile makes an instance assigned inside the lock visible to threads that read it
         * without locking.
         */
        @Volatile private var instance: CarnetDatabase? = null

        fun get(context: Context): CarnetDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CarnetDatabase::class.java,
                    "carnet-frais-reels.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                    .build()
                    .also { instance = it }
            }

        /**
         * Adds the legs table. Deleting a travel day cascades to its legs, while deleting a client
         * only sets clientId to null on the legs that referenced it.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `travel_legs` (
                        `id` TEXT NOT NULL,
                        `travelDayId` TEXT NOT NULL,
                        `position` INTEGER NOT NULL,
                        `clientId` TEXT,
                        `departure` TEXT NOT NULL,
                        `destination` TEXT NOT NULL,
                        `reason` TEXT NOT NULL,
                        `calculatedKilometers` REAL NOT NULL,
                        `declaredKilometers` REAL NOT NULL,
                        `adjustmentReason` TEXT,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`travelDayId`) REFERENCES `travel_days`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`clientId`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )""",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_legs_travelDayId` ON `travel_legs` (`travelDayId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_legs_clientId` ON `travel_legs` (`clientId`)")
                // Makes position unique within a day, so two legs of the same day cannot share a
                // slot.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_travel_legs_travelDayId_position` ON `travel_legs` (`travelDayId`, `position`)")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`id` TEXT NOT NULL, `homeAddress` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // SQLite only accepts a NOT NULL added column if it has a default. Existing rows
                // therefore receive an empty address.
                db.execSQL("ALTER TABLE `travel_days` ADD COLUMN `departureAddress` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `travel_days` ADD COLUMN `destinationAddress` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `departureAddress` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `destinationAddress` TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `clients` ADD COLUMN `longitude` REAL")
                db.execSQL("ALTER TABLE `clients` ADD COLUMN `latitude` REAL")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `employerId` TEXT")
                // The order of these two updates matters. First, each leg with a client takes that
                // client's employer. Then any leg still null falls back to its day's employer. For
                // example, a leg whose client has no employer ends up with the day's employer. If
                // the updates were swapped, the client update would overwrite day values, possibly
                // with null.
                db.execSQL("UPDATE `travel_legs` SET `employerId` = (SELECT `employerId` FROM `clients` WHERE `clients`.`id` = `travel_legs`.`clientId`) WHERE `clientId` IS NOT NULL")
                db.execSQL("UPDATE `travel_legs` SET `employerId` = (SELECT `employerId` FROM `travel_days` WHERE `travel_days`.`id` = `travel_legs`.`travelDayId`) WHERE `employerId` IS NULL")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `home_addresses` (`id` TEXT NOT NULL, `effectiveFrom` TEXT NOT NULL, `address` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // Copies only the settings row with id 'main' into the dated history, with
                // effectiveFrom '1900-01-01', ahead of any real trip date. A blank or
                // whitespace-only address creates no row.
                db.execSQL("INSERT INTO `home_addresses` (`id`, `effectiveFrom`, `address`) SELECT 'legacy-home', '1900-01-01', `homeAddress` FROM `app_settings` WHERE `id` = 'main' AND TRIM(`homeAddress`) != ''")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `home_addresses` ADD COLUMN `longitude` REAL")
                db.execSQL("ALTER TABLE `home_addresses` ADD COLUMN `latitude` REAL")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // RESTRICT blocks deleting a client or vehicle while a recurring visit still
                // refers to it.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `recurring_visits` (
                    `id` TEXT NOT NULL, `clientId` TEXT NOT NULL, `vehicleId` TEXT NOT NULL,
                    `startDate` TEXT NOT NULL, `endDate` TEXT, `frequency` TEXT NOT NULL,
                    `interval` INTEGER NOT NULL, `weekdays` TEXT NOT NULL, `times` TEXT NOT NULL,
                    `durationMinutes` INTEGER NOT NULL, `excluded` TEXT NOT NULL, `stoppedFrom` TEXT,
                    PRIMARY KEY(`id`),
                    FOREIGN KEY(`clientId`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT,
                    FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT
                )""",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_visits_clientId` ON `recurring_visits` (`clientId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_recurring_visits_vehicleId` ON `recurring_visits` (`vehicleId`)")
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `visitOccurrenceId` TEXT")
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `visitTime` TEXT")
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `visitDurationMinutes` INTEGER")
                // The flag is stored as 0 or 1, and all existing legs start at 0.
                db.execSQL("ALTER TABLE `travel_legs` ADD COLUMN `viaHomeBefore` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing vehicles get the same early effectiveFrom date used for migrated home
                // addresses. calculationId stays null until it is set.
                db.execSQL("ALTER TABLE `vehicles` ADD COLUMN `effectiveFrom` TEXT NOT NULL DEFAULT '1900-01-01'")
                db.execSQL("ALTER TABLE `vehicles` ADD COLUMN `calculationId` TEXT")
            }
        }

    }
}
