/*
 * An employer allowance in cents whose constructor rejects negative amounts and exemptions that
 * have no written reason.
 */
package fr.renteto.domain

import java.time.LocalDate

data class EmployerAllowance(
    val id: String,
    val employerId: String,
    val receivedOn: LocalDate,
    val amountInCents: Long,
    val type: AllowanceType,
    val relatedTravelDayId: String? = null,
    val taxTreatment: TaxTreatment = TaxTreatment.ADD_TO_TAXABLE_INCOME,
    val treatmentReason: String? = null,
) {
    init {
        require(amountInCents >= 0)
        // Any treatment other than ADD_TO_TAXABLE_INCOME needs a non-blank treatmentReason, so a
        // null, empty or whitespace reason throws IllegalArgumentException.
        require(
            taxTreatment == TaxTreatment.ADD_TO_TAXABLE_INCOME ||
                !treatmentReason.isNullOrBlank(),
        ) { "Une exonération exige une justification." }
    }
}
