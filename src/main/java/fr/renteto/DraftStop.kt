/*
 * Holds the editable state of one stop being drafted. Each field is Compose snapshot state, so
 * changing it recomposes the readers.
 */
package fr.renteto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DraftStop(
    clientIndex: Int = 0,
    distance: String = "",
) {
    /**
     * The int-specialised state avoids boxing the client index.
     */
    var clientIndex by mutableIntStateOf(clientIndex)
    var distance by mutableStateOf(distance)
    var calculatedDistance by mutableStateOf<Double?>(null)
    var manuallyEdited by mutableStateOf(false)
    var visitOccurrenceId by mutableStateOf<String?>(null)
    var visitTime by mutableStateOf<String?>(null)
    var visitDurationMinutes by mutableStateOf<Int?>(null)
    var viaHomeBefore by mutableStateOf(false)
}
