/*
 * Before each test, seed() stores one employer, the client Mme Durand, the vehicle Clio and a home
 * address, all dated early enough to apply to every tour date used here. The tests then work the
 * tour and planner screens by their French labels. They check the stored days, legs and backups; a
 * deletion, stop or change of a passage is expected to leave a backup.
 */
package fr.renteto

import fr.renteto.data.ClientEntity
import fr.renteto.data.EmployerEntity
import fr.renteto.data.HomeAddressEntity
import fr.renteto.data.RecurringVisitEntity
import fr.renteto.data.TravelDayEntity
import fr.renteto.data.TravelLegEntity
import fr.renteto.data.VehicleEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tour dialog, tours list, planner, today's passages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h3000dp")
class TripsTest {
    private val driver = AppDriver()
    private val repository get() = driver.repository
    private val today = LocalDate.now().toString()

    @Before
    fun seed() = runBlocking {
        repository.save(EmployerEntity("e1", "Soins du Lac"))
        repository.save(ClientEntity("c1", "e1", "Mme Durand", "3 rue Haute"))
        repository.save(VehicleEntity("v1", "Clio", "Voiture", 5, effectiveFrom = "2020-01-01"))
        repository.save(HomeAddressEntity("h1", "2020-01-01", "1 place du Marché"))
    }

    /**
     * Builds a weekly rule for client c1 that starts today, on today's ISO weekday (1 for Monday
     * to 7 for Sunday), so a passage falls today. The 60 is shown as the passage length: 09:00
     * gives 09:00–10:00.
     */
    private fun weeklyRuleToday(time: String = "09:00") = RecurringVisitEntity(
        "r1", "c1", "v1", today, null, "WEEKLY", 1, LocalDate.now().dayOfWeek.value.toString(), time, 60,
    )

    @Test
    fun tourIsSavedAndASecondOnTheSameDateIsRefused() {
        driver.start().click("Tournées").click("Nouvelle tournée")
        driver.type("Date (AAAA-MM-JJ)", "2026-05-04").click("Ajouter une étape")
        // Worked case: 12,5 km out and 12,5 km back give 25 km calculated. The 30 km declared
        // differs, so saving is refused until a motive is typed.
        driver.type("Distance de l’étape 1 (km)", "12,5").type("Distance du retour au domicile (km)", "12,5")
        driver.type("Kilomètres déclarés", "30").click("Enregistrer").waitFor("Une distance corrigée exige un motif.")
        driver.type("Motif de l’écart", "Déviation travaux").click("Enregistrer")
        driver.waitFor("Domicile → Mme Durand → Domicile").waitFor("30,0 km · Tournée")
        val day = runBlocking { repository.travelDays.first() }.single()
        assertEquals(25.0, day.calculatedKilometers, 0.0)
        assertEquals(listOf("Mme Durand", "Domicile"), runBlocking { repository.travelLegs.first() }.sortedBy { it.position }.map { it.destination })

        // Typing an existing date warns at once, and saving is still refused, so one tour remains.
        driver.click("Nouvelle tournée").type("Date (AAAA-MM-JJ)", "2026-05-04").waitFor("Une tournée existe déjà à cette date.")
        driver.click("Ajouter une étape").click("Enregistrer").waitFor("Modifiez la tournée existante ou choisissez une autre date.")
        assertEquals(1, runBlocking { repository.travelDays.first() }.size)
    }

    @Test
    fun tourDetailsDuplicateAndDeletionAfterABackup() = runBlocking {
        // Both tours are saved straight to the repository on the same date, skipping the dialog's
        // check, so the list flags a duplicate; the argument 2 shows as version 2.
        fun day(id: String, createdAt: String) = TravelDayEntity(id, "2026-04-02", "e1", "v1", "Domicile", "1 place du Marché", "Domicile", "1 place du Marché", "Tournée", 20.0, 20.0, null, 0, 0, true, 2, createdAt)
        // viaHomeBefore adds a Domicile stop before the client in the details route.
        repository.save(day("d1", "2026-04-02T18:00:00Z"), listOf(TravelLegEntity("l1", "d1", 0, "c1", "e1", "Domicile", "1 place du Marché", "Mme Durand", "3 rue Haute", "Visite", 10.0, 10.0, null, viaHomeBefore = true)))
        repository.save(day("d2", "2026-04-02T19:00:00Z"))
        driver.start().click("Tournées").waitFor("Doublon à corriger").waitFor("Clôturée · version 2")
        driver.click("Détails").waitFor("Domicile → Domicile → Mme Durand · 10,0 km").click("Fermer")
        driver.click("Supprimer cette tournée").click("Confirmer la suppression")
        driver.waitUntil("one tour left") { !driver.shows("Doublon à corriger") }
        assertEquals(1, repository.travelDays.first().size)
        assertTrue(repository.listBackups().any { it.kind == fr.renteto.data.BackupKind.MANUAL })
    }

    @Test
    fun plannerPreparesTheDayTourAndTheSavedPassageIsNoLongerOffered() {
        // Créer keeps the form's defaults, which give a 09:00 passage for the only client.
        driver.start().click("Tournées").click("Préparer").click("Planifier un déplacement").click("Créer")
        driver.waitFor("Planifications enregistrées (1)").waitFor("09:00 · Mme Durand")
        driver.click("Préparer les passages").waitFor("Client 1 : Mme Durand").waitFor("Passage prévu à 09:00")
        driver.type("Distance de l’étape 1 (km)", "7").type("Distance du retour au domicile (km)", "7").click("Enregistrer")
        driver.waitFor("Tournées enregistrées (1)").click("Préparer").waitFor("Aucun passage à préparer à cette date.")
        val legs = runBlocking { repository.travelLegs.first() }.sortedBy { it.position }
        // The return leg departs from the client, and the first leg from home.
        assertEquals(listOf("Domicile", "Mme Durand"), legs.map { it.departure })
        // The step's leg carries the occurrence id, which ends with today's date and the rule
        // time, as /2026-05-04T09:00.
        assertTrue(legs.first().visitOccurrenceId!!.endsWith("/${today}T09:00"))
    }

    @Test
    fun ruleIsStoppedThenDeletedAfterABackup() {
        runBlocking { repository.save(weeklyRuleToday()) }
        driver.start().click("Tournées").click("Préparer").click("Planifications enregistrées (1)")
        // The first delete only stops the rule from a date; the second removes it for good.
        driver.click("Supprimer la planification").click("Confirmer la suppression").waitFor("Arrêt à partir du ")
        driver.click("Supprimer la planification").click("Supprimer définitivement la planification").waitFor("Aucune planification enregistrée.")
        assertTrue(runBlocking { repository.listBackups() }.isNotEmpty())
    }

    @Test
    fun todaysPassageIsMovedThenCancelled() {
        runBlocking { repository.save(weeklyRuleToday()) }
        driver.start().click("Tournées").click("Préparer").waitFor("09:00–10:00 · Mme Durand")
        // The 60-minute length is kept when moving, so 11:00 shows as 11:00–12:00.
        driver.click("Modifier ce passage uniquement").type("Heure", "11:00").click("Modifier").waitFor("11:00–12:00 · Mme Durand")
        assertTrue(runBlocking { repository.listBackups() }.isNotEmpty())
        driver.click("Annuler ce passage").waitFor("Aucun passage aujourd’hui.")
    }
}
