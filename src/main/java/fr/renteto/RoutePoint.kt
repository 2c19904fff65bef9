/*
 * Holds a route stop as address text plus an optional AddressSuggestion, null by default.
 */
package fr.renteto

data class RoutePoint(val address: String, val coordinate: AddressSuggestion? = null)
