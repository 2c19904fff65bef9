/*
 * Drives the Société, Clients, Véhicules and Domicile sections through their visible texts. Each
 * test may seed rows through the repository before start(), then checks both the screen and the
 * stored rows. Validation errors are checked through the exact messages shown on screen.
 */
package fr.renteto

import fr.renteto.data.ClientEntity
import fr.renteto.data.EmployerEntity
import fr.renteto.data.RecurringVisitEntity
import fr.renteto.data.VehicleEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Société, indemnité, Clients, Véhicules, Domicile through the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h2000dp")
class SectionsTest {
    private val driver = AppDriver()
    private val repository get() = driver.repository
    @Test
    fun employerIsCreatedThenGetsAMonthlyAllowance() {
        // Click and type return the same driver, so each chained step waits for its target, acts,
        // then idles.
        driver.start().click("Société").click("Ajouter une société").type("Nom", "Soins du Lac").click("Enregistrer")
        driver.waitFor("Soins du Lac").waitFor("Aucune indemnité mensuelle")
        // "2026-13" is not a valid month, so the form stays open with an error, and the amount
        // uses a comma as decimal separator.
        driver.click("Définir l’indemnité").type("À partir du mois (AAAA-MM)", "2026-13").type("Montant mensuel (€)", "150,5").click("Enregistrer")
        driver.waitFor("Mois au format AAAA-MM.")
        driver.type("À partir du mois (AAAA-MM)", "2026-03").click("Enregistrer")
        driver.waitFor("Indemnité mensuelle : 150,50 € depuis 2026-03")
        // "150,5" is stored as 15050 cents.
        assertEquals(15050L, runBlocking { repository.allowances.first() }.single().amountInCents)
    }

    @Test
    fun clientIsCreatedAndDeletedOnlyWhileUnused() {
        runBlocking {
            repository.save(EmployerEntity("e1", "Soins du Lac"))
            repository.save(VehicleEntity("v1", "Clio", "Voiture", 5))
        }
        driver.start().click("Clients").click("Ajouter un client")
        driver.type("Nom", "Mme Durand").type("Adresse", "3 rue Haute, Annecy").click("Enregistrer")
        driver.waitFor("Mme Durand").waitFor("3 rue Haute, Annecy")
        val client = runBlocking { repository.clients.first() }.single()
        // The only employer, e1, is assigned to the new client without being chosen.
        assertEquals("e1", client.employerId)
        runBlocking { repository.save(RecurringVisitEntity("r1", client.id, "v1", "2026-01-05", null, "WEEKLY", 1, "1", "09:00", 60)) }
        driver.click("Modifier le client").click("Supprimer le client")
        // A recurring visit that names the client blocks its deletion.
        driver.waitFor("Ce client est utilisé par une tournée ou une planification")
        runBlocking { repository.deleteRecurringVisit("r1") }
        // Once the visit is deleted, the same button succeeds and the name leaves the screen.
        driver.click("Supprimer le client").waitUntil("client deleted") { !driver.shows("Mme Durand") }
    }

    @Test
    fun vehicleIsCreatedAndASecondOnTheSameDateIsRefused() {
        driver.start().click("Véhicules").click("Ajouter un véhicule")
        driver.type("Libellé", "Zoé").type("Catégorie (ex. Voiture électrique)", "Voiture électrique").type("Puissance fiscale (CV)", "4").click("Enregistrer")
        // A new vehicle starts on today's date, so the expected line is built from
        // LocalDate.now().
        driver.waitFor("Zoé").waitFor("Voiture électrique · 4 CV · depuis le ${LocalDate.now()}")
        driver.click("Ajouter un véhicule").type("Libellé", "Clio").type("Puissance fiscale (CV)", "5").click("Enregistrer")
        // A second vehicle for the same date is refused.
        driver.waitFor("Un véhicule est déjà applicable à cette date.")
    }

    @Test
    fun homeAddressIsAddedFromADate() {
        runBlocking { repository.save(fr.renteto.data.HomeAddressEntity("h1", "2020-01-01", "1 place Ancienne")) }
        driver.start().click("Domicile").waitFor("Domicile applicable aujourd’hui : 1 place Ancienne")
        driver.click("Ajouter un domicile").type("Applicable à partir du (AAAA-MM-JJ)", "2024-06-01").type("Adresse", "8 avenue Neuve").click("Enregistrer")
        // For today, the address starting on 2024-06-01 replaces the one from 2020.
        driver.waitFor("Depuis le 2024-06-01").waitFor("Domicile applicable aujourd’hui : 8 avenue Neuve")
    }
}
