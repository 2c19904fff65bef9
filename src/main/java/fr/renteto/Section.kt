/*
 * Lists the app's sections, each carrying the French label shown for it.
 */
package fr.renteto

enum class Section(val label: String) {
    SUMMARY("Synthèse"),
    TRIPS("Tournées"),
    HOME("Domicile"),
    EMPLOYERS("Société"),
    CLIENTS("Clients"),
    VEHICLES("Véhicules"),
}
