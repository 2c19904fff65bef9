/*
 * Two ways of treating an amount for income tax.
 */
package fr.renteto.domain

enum class TaxTreatment {
    ADD_TO_TAXABLE_INCOME,
    EXEMPT_WITH_JUSTIFICATION,
}
