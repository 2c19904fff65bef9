/*
 * Stores one employer's monthly allowance in cents; its taxable flag is nullable.
 */
package fr.renteto.data

data class MonthlyAllowanceEntity(
    val id: String,
    val employerId: String,
    val month: String,
    val amountInCents: Long,
    val includedInTaxableNet: Boolean?
)
