/*
 * Shows one client of a lazy list as a full-width card whose body is drawn by ClientCardContent.
 */
package fr.renteto

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import fr.renteto.data.ClientEntity
import fr.renteto.data.EmployerEntity

@Composable
fun LazyItemScope.ClientItemContent(
    items: List<ClientEntity>,
    index: Int,
    employers: List<EmployerEntity>,
    editingClient: MutableState<ClientEntity?>,
) {
    // index must lie within items; the whole list is passed so the caller's item index can be used
    // as is.
    val client = items[index]
    Card(modifier = Modifier.fillMaxWidth()) { ClientCardContent(client, employers, editingClient) }
}
