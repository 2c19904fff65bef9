/*
 * Per-employer totals in cents: expenses, allowances, remaining expenses and taxable add-back.
 */
package fr.renteto.domain

data class EmployerExpenseBalance(
    val employerId: String,
    val deductibleExpensesInCents: Long,
    val allowancesReceivedInCents: Long,
    val remainingExpensesAfterAllowancesInCents: Long,
    val addToTaxableIncomeInCents: Long,
)
