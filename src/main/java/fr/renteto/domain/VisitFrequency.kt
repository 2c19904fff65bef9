/*
 * Lists visit recurrence options, each with a French display label.
 */
package fr.renteto.domain

enum class VisitFrequency(val label: String) {
    ONCE("Une seule date"),
    DAILY("Journalier"),
    WEEKLY("Hebdomadaire"),
    MONTHLY("Mensuel"),
    YEARLY("Annuel");
}
