/*
 * Each test seeds rows straight into the repository of its AppDriver and only then starts the app,
 * so the screens load them. It then checks the French-formatted labels the driver finds, and the
 * stored data or written files. buildMonthlyReportData is also tested directly. The update test
 * serves a manifest from a child JVM, whose URL goes into the settings preferences before start.
 */
package fr.renteto

import android.content.Context
import android.content.Intent
import fr.renteto.data.BackupKind
import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Synthèse, monthly PDF, backups, update check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h3000dp")
class SummaryTest {
    private val driver = AppDriver()
    private val repository get() = driver.repository
    /**
     * Seeded tours fall in the current month, the period the screens and the PDF show; "$month"
     * renders as yyyy-MM, as 2026-05.
     */
    private val month = YearMonth.now()

    /**
     * Seeds one closed 100 km tour on the first of this month, plus an allowance entered for March
     * of this year with amount 10_000, which is expected on screen as 1000,00 €.
     */
    private fun seedClosedTour() = runBlocking {
        repository.save(EmployerEntity("e1", "Soins du Lac"))
        repository.save(VehicleEntity("v1", "Clio", "Voiture", 5))
        repository.save(MonthlyAllowanceEntity("e1-${month.year}-03", "e1", "${month.year}-03", 10_000, null))
        val day = TravelDayEntity("d1", "$month-01", "e1", "v1", "Domicile", "1 place", "Domicile", "1 place", "Tournée", 100.0, 100.0, null, 0, 0, true, 1, "t")
        repository.save(day, listOf(TravelLegEntity("l1", "d1", 0, null, "e1", "Domicile", "1 place", "Domicile", "1 place", "Visite", 100.0, 100.0, null)))
    }

    @Test
    fun summaryShowsVehicleAllowanceAndEmployerTotals() {
        seedClosedTour()
        driver.start().waitFor("Clio · 100,0 km").waitFor("63,60 €").waitFor("Soins du Lac")
        // The March allowance applies from March to December.
        driver.waitFor("1000,00 €")
    }

    @Test
    fun monthlyReportKeepsClosedToursOfTheMonth() {
        fun day(id: String, date: String, closed: Boolean) = TravelDayEntity(id, date, "e1", "v1", "Domicile", "1 place", "Domicile", "1 place", "Tournée", 10.0, 10.0, null, 0, 0, closed, 1, "t")
        val leg = TravelLegEntity("l1", "d1", 0, "c1", "e1", "Domicile", "1 place", "Mme Durand", "3 rue Haute", "Visite", 10.0, 10.0, null)
        // Worked case: d1 (closed, March 2026) is the only month day; d2 is open and dropped; d3
        // (closed, July 2026) counts for the year only; d4 is in 2025 and ignored. So the month
        // total is 10 km and the year total is 10 + 10 = 20 km.
        val report = buildMonthlyReportData(YearMonth.of(2026, 3), listOf(day("d1", "2026-03-02", true), day("d2", "2026-03-03", false), day("d3", "2026-07-01", true), day("d4", "2025-03-01", true)), listOf(leg))
        assertEquals(listOf("d1"), report.monthDays.map { it.id })
        assertEquals(10.0, report.monthTotalKilometers, 0.0)
        assertEquals(20.0, report.yearTotalKilometers, 0.0)
        assertEquals(listOf("Mme Durand"), report.directory.map { it.destination })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun monthlyPdfIsGeneratedAndShared() {
        seedClosedTour()
        driver.start().click("Générer").waitFor("PDF prêt : etat-tournees-$month.pdf")
        val pdf = File(driver.app.cacheDir, "shared-reports/etat-tournees-$month.pdf")
        assertEquals("%PDF-", pdf.readBytes().decodeToString(0, 5))
        pdf.copyTo(File("target/etat-tournees.pdf"), overwrite = true)
        driver.click("Partager")
        val chooser = shadowOf(driver.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Expects a content URI, not a file path: authority fr.renteto.files plus the same
        // shared-reports/name path as in the cache.
        assertEquals("content://fr.renteto.files/shared-reports/etat-tournees-$month.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
    }

    @Test
    fun automaticBackupAtStartManualBackupAndRestore() {
        runBlocking { repository.save(EmployerEntity("e1", "Soins du Lac")) }
        // Starting the app is expected to make an automatic backup on its own; waitUntil polls the
        // backup list until one appears.
        driver.start().waitUntil("automatic backup") { runBlocking { repository.listBackups() }.any { it.kind == BackupKind.AUTOMATIC } }
        driver.click("Sauvegarder maintenant").waitFor("Sauvegarde créée.")
        // Added after the manual backup, so restoring that backup must remove it.
        runBlocking { repository.save(EmployerEntity("e2", "Autre")) }
        val manual = runBlocking { repository.listBackups() }.first { it.kind == BackupKind.MANUAL }
        driver.click("Synthèse") // the list was read before: it shows the newest at the top
        driver.waitFor("manuel · ").click("Restaurer").click("Confirmer la restauration").waitFor("Sauvegarde restaurée.")
        assertEquals(listOf("e1"), runBlocking { repository.employers.first() }.map { it.id })
        assertTrue(runBlocking { repository.listBackups() }.any { it.kind == BackupKind.BEFORE_RESTORE })
        assertEquals(1, manual.itemCount)
    }

    @Test
    fun availableUpdateFromTheManifestServerIsShown() {
        val manifest = File.createTempFile("app-version", ".json").apply {
            writeText("""{"applicationId":"fr.renteto","versionCode":2,"versionName":"1.1","apk":"https://carnet.example/Carnet-Kilometrique-Camille-v1.1.apk","sha256":"${"a".repeat(64)}"}""")
        }
        // Runs the stub as a single-file Java program in a separate JVM from the current
        // java.home. Port 0 lets it bind any free port, and the relative path needs the project
        // root as working directory.
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/UpdateManifestServer.java", "0", manifest.path).start()
        try {
            // Blocks until the server prints its first line, then keeps the URL after "listening
            // on ".
            val url = server.inputStream.bufferedReader().readLine().substringAfter("listening on ")
            // commit writes synchronously, so the URL is stored before start runs the update
            // check.
            driver.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("update_manifest_url", url).commit()
            driver.start().waitFor("Mise à jour disponible : version 1.1")
        } finally {
            // In finally, so the child JVM stops even when the banner never appears.
            server.destroy()
        }
    }
}
