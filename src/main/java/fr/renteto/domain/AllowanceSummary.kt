/*
 * Carries two totals in cents: allowances received and the taxable add-back.
 */
package fr.renteto.domain

data class AllowanceSummary(
    val receivedInCents: Long,
    val addToTaxableIncomeInCents: Long,
)
