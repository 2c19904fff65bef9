/*
 * Room row for one vehicle, keyed by id and active unless set otherwise.
 */
package fr.renteto.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vehicles")
data class VehicleEntity(
    @PrimaryKey val id: String,
    val label: String,
    val category: String,
    val fiscalPower: Int,
    val active: Boolean = true,
    val effectiveFrom: String = "1900-01-01",
    val calculationId: String? = null,
)
