/*
 * Persists an employer by passing it unchanged to the repository's save.
 */
package fr.renteto

import fr.renteto.data.CarnetRepository
import fr.renteto.data.EmployerEntity

suspend fun saveEmployer(repository: CarnetRepository, employer: EmployerEntity) {
    repository.save(employer)
}
