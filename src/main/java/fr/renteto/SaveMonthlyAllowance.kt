/*
 * Stores an employer's monthly allowance amount, in cents, through the repository.
 */
package fr.renteto

import fr.renteto.data.CarnetRepository
import fr.renteto.data.EmployerEntity
import fr.renteto.data.MonthlyAllowanceEntity

suspend fun saveMonthlyAllowance(repository: CarnetRepository, employer: EmployerEntity, month: String, cents: Long) {
    // The id is the employer id, a hyphen and the month, so employer 7 with month M gives "7-M":
    // one id per pair.
    repository.save(MonthlyAllowanceEntity("${employer.id}-$month", employer.id, month, cents, null))
}
