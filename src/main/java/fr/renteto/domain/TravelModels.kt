package fr.renteto.domain

/** Somme des montants reçus et de la part à ajouter au revenu imposable. */
fun Iterable<EmployerAllowance>.summarizeAllowances(): AllowanceSummary =
    AllowanceSummary(
        receivedInCents = sumOf { it.amountInCents },
        addToTaxableIncomeInCents =
            filter { it.taxTreatment == TaxTreatment.ADD_TO_TAXABLE_INCOME }
            .sumOf { it.amountInCents },
    )

/** Met en regard les frais admis et les indemnités reçues d'un employeur. */
fun employerExpenseBalance(
    employerId: String,
    deductibleExpensesInCents: Long,
    allowances: Iterable<EmployerAllowance>,
): EmployerExpenseBalance {
    require(deductibleExpensesInCents >= 0)
    // Allowances from other employers are ignored, so one list can serve every employer.
    val summary = allowances.filter { it.employerId == employerId }.summarizeAllowances()
    // Remaining is floored at zero. For example, 10000 cents of expenses and 12000 cents received
    // gives 0, not -2000.
    return EmployerExpenseBalance(
        employerId = employerId,
        deductibleExpensesInCents = deductibleExpensesInCents,
        allowancesReceivedInCents = summary.receivedInCents,
        remainingExpensesAfterAllowancesInCents =
            (deductibleExpensesInCents - summary.receivedInCents).coerceAtLeast(0),
        addToTaxableIncomeInCents = summary.addToTaxableIncomeInCents,
    )
}
