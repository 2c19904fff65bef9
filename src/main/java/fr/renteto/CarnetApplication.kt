/*
 * Exposes one app-wide repository, built lazily on first access from the database DAO.
 */
package fr.renteto

import android.app.Application
import fr.renteto.data.CarnetDatabase
import fr.renteto.data.CarnetRepository

class CarnetApplication : Application() {
    val repository: CarnetRepository by lazy {
        CarnetRepository(this, CarnetDatabase.get(this).carnetDao())
    }
}
