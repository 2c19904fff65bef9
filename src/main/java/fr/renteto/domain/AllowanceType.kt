/*
 * Enumerates the three kinds of allowance an employer can pay.
 */
package fr.renteto.domain

enum class AllowanceType {
    KILOMETRIC,
    FLAT_RATE,
    RECEIPT_REIMBURSEMENT,
}
