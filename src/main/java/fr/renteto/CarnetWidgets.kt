package fr.renteto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.renteto.data.ClientEntity
import fr.renteto.data.EmployerEntity
import java.time.LocalTime
import java.util.Locale

val DeepBlue = Color(0xFF1F3A5F)
val Danger = Color(0xFFB00020)

/** Euros with a decimal comma, from whole cents: 12345 gives "123,45 €". */
fun formatMoney(cents: Long): String = String.format(Locale.FRANCE, "%.2f €", cents / 100.0)

object TimeText {
    /** "HH:mm" on the 24-hour clock, such as 09:30. */
    fun isTimeText(value: String): Boolean =
        value.matches(Regex("\\d{2}:\\d{2}")) && runCatching { LocalTime.parse(value) }.isSuccess
}

/**
 * An icon over its label. Without a label the description names the icon; destructive and danger
 * draw it in Danger, currentColor in the surrounding content colour, else in DeepBlue.
 */
@Composable
fun LabeledIconButton(
    label: String? = null,
    icon: ImageVector,
    enabled: Boolean = true,
    destructive: Boolean = false,
    danger: Boolean = false,
    currentColor: Boolean = false,
    description: String? = label,
    onClick: () -> Unit,
) {
    val color = when {
        destructive || danger -> Danger
        currentColor -> LocalContentColor.current
        else -> DeepBlue
    }
    TextButton(onClick = onClick, enabled = enabled) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = description, tint = if (enabled) color else color.copy(alpha = 0.38f))
            label?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = if (enabled) color else color.copy(alpha = 0.38f)) }
        }
    }
}

@Composable
fun MetricCard(label: String, value: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            Text(value, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun EmployerStatus(employer: EmployerEntity) {
    Text(if (employer.active) "Société active" else "Société inactive", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun ClientCardContent(client: ClientEntity, employers: List<EmployerEntity>, editingClient: MutableState<ClientEntity?>) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(client.name, fontWeight = FontWeight.Bold)
            Text(client.address)
            Text(employers.firstOrNull { it.id == client.employerId }?.name.orEmpty(), style = MaterialTheme.typography.bodySmall)
            if (!client.active) Text("Inactif", style = MaterialTheme.typography.bodySmall)
        }
        LabeledIconButton("Modifier le client", Icons.Default.Edit) { editingClient.value = client }
    }
}

/** A date typed as AAAA-MM-JJ; clearing the field hands on "". */
@Composable
fun DatePickerField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { text -> onChange(text.filter { it.isDigit() || it == '-' }.take(10)) },
        label = { Text("$label (AAAA-MM-JJ)") },
        singleLine = true,
        modifier = modifier,
    )
}

/** Monday is 1 and Sunday 7, as VisitRule.weekdays stores them. */
@Composable
fun WeekdayPicker(days: Set<Int>, onToggle: (Int) -> Unit) {
    Row {
        listOf("L", "M", "M", "J", "V", "S", "D").forEachIndexed { index, name ->
            FilterChip(selected = (index + 1) in days, onClick = { onToggle(index + 1) }, label = { Text(name) })
        }
    }
}
