/*
 * Enumerates two statuses, DRAFT and CLOSED; no transitions are defined here.
 */
package fr.renteto.domain

enum class DayStatus {
    DRAFT,
    CLOSED,
}
