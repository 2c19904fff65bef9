/*
 * Checks repository and backup rules against a fresh Robolectric database, set up by building an
 * AppDriver without starting any screen. Refusals are expected as IllegalArgumentException, and
 * their user-facing messages are compared exactly. Each test seeds its own rows through the
 * repository.
 */
package fr.renteto

import android.os.ParcelFileDescriptor
import fr.renteto.data.CarnetDatabase
import fr.renteto.data.EmployerEntity
import fr.renteto.data.LocalBackupDestination
import fr.renteto.data.LocalBackupManager
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.VehicleEntity
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data rules behind the screens: dated vehicles, backup files, the print adapter. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * Building the driver clears the database singleton, so this test opens a new database.
     */
    private val driver = AppDriver()
    private val repository get() = driver.repository

    /**
     * Runs the suspending block to completion and returns the message of the refusal.
     */
    private fun refusal(block: suspend () -> Unit): String =
        assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }.message!!

    @Test
    fun vehicleChangeMustFollowItsLastTourAndKeepsTheOldRow() = runBlocking {
        repository.save(EmployerEntity("e1", "Soins du Lac"))
        repository.saveDatedVehicle(VehicleEntity("v1", "Clio", "Voiture", 5, effectiveFrom = "2020-01-01"), null)
        // The saved tour uses v1 on 2026-03-01, which becomes the last use that a vehicle change
        // must come after.
        repository.save(TravelDayEntity("d1", "2026-03-01", "e1", "v1", "Domicile", "a", "Domicile", "a", "Tournée", 1.0, 1.0, null, 0, 0, true, 1, "t"))
        val change = VehicleEntity("v2", "Clio (révisée)", "Voiture", 5, effectiveFrom = "2026-02-01")
        // A change from 2026-02-01 would fall before that tour, so it is refused.
        assertEquals("Choisissez une date après la dernière utilisation pour préserver les tournées validées.", refusal { repository.saveDatedVehicle(change, "v1") })
        repository.saveDatedVehicle(change.copy(effectiveFrom = "2026-04-01"), "v1")
        val rows = repository.vehicles.first().associateBy { it.id }
        // The old row keeps its own start date, and the new row points back to it through
        // calculationId.
        assertEquals("2020-01-01", rows.getValue("v1").effectiveFrom)
        assertEquals("v1", rows.getValue("v2").calculationId)
    }

    @Test
    fun damagedOrIncompleteBackupFilesAndBadIdsAreRefused() = runBlocking {
        repository.save(EmployerEntity("e1", "Soins du Lac"))
        val backup = repository.createManualBackup()
        val file = File(driver.app.filesDir, "backups/${backup.id}")
        val original = JSONObject(file.readText())
        // Changing only the stored checksum makes the file read as damaged.
        file.writeText(JSONObject(original.toString()).put("sha256", "0".repeat(64)).toString())
        assertEquals("La sauvegarde est endommagée.", refusal { repository.restoreBackup(backup.id) })
        // A stated item count that does not match the content is reported as incomplete.
        file.writeText(JSONObject(original.toString()).put("itemCount", 2).toString())
        assertEquals("Le contenu de la sauvegarde est incomplet.", refusal { repository.restoreBackup(backup.id) })
        // A name that climbs out of the backup folder is refused before any file is opened.
        assertEquals("Nom de sauvegarde invalide.", refusal { LocalBackupDestination(driver.app).file("../carnet.json") })
    }

    @Test
    fun automaticBackupIsMadeOncePerDay() = runBlocking {
        val manager = LocalBackupManager(driver.app, CarnetDatabase.get(driver.app).carnetDao())
        val now = Instant.parse("2026-05-01T08:00:00Z")
        manager.createAutomaticIfDue(now)
        // 23 hours after the first automatic backup, none is made and null is returned; at exactly
        // 24 hours a new one is made.
        assertNull(manager.createAutomaticIfDue(now.plusSeconds(23 * 3600)))
        assertNotNull(manager.createAutomaticIfDue(now.plusSeconds(24 * 3600)))
    }

    @Test
    fun printAdapterCopiesTheWholeReport() {
        val report = File(driver.app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4 état") }
        val target = File(driver.app.cacheDir, "printed.pdf").apply { createNewFile() }
        ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            // The framework arguments are null here, and only the output descriptor matters.
            PdfFilePrintAdapter(report).onWrite(null, it, null, null)
        }
        // The printed file must equal the source byte for byte, including the non-ASCII text.
        assertEquals(report.readText(), target.readText())
    }
}
