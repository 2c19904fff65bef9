/*
 * Describes one employer's flat allowance for a calendar month and turns it into a received
 * EmployerAllowance dated on the month's last day, carrying over the amount and the tax treatment
 * and its reason.
 */
package fr.renteto.domain

import java.time.YearMonth

data class MonthlyEmployerAllowance(
    val employerId: String,
    val month: YearMonth,
    val amountInCents: Long,
    val appearsOnPayslip: Boolean = true,
    val taxTreatment: TaxTreatment = TaxTreatment.ADD_TO_TAXABLE_INCOME,
    val treatmentReason: String? = null,
) {
    /**
     * Rejects blank employer ids and negative amounts at construction, while a zero amount is
     * accepted.
     */
    init {
        require(employerId.isNotBlank())
        require(amountInCents >= 0)
    }

    /**
     * The caller supplies the new allowance's id, and the type is always FLAT_RATE.
     */
    fun asReceivedAllowance(id: String): EmployerAllowance {
        return EmployerAllowance(
            id = id,
            employerId = employerId,
            receivedOn = month.atEndOfMonth(),
            amountInCents = amountInCents,
            type = AllowanceType.FLAT_RATE,
            taxTreatment = taxTreatment,
            treatmentReason = treatmentReason,
        )
    }
}
