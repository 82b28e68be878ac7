/*
 * Shows one interaction's severity as a small text label, with wording from SEV and a color that
 * marks how serious it is.
 */
package com.mf.drugjournal.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mf.drugjournal.data.Interaction

/** Chinese labels of the severities that drugs.json uses. */
val SEV = mapOf("dangerous" to "危险", "caution" to "注意")

@Composable
fun InteractionLabel(interaction: Interaction) {
    // A severity that SEV does not list is shown as its raw string rather than being dropped.
    val severityLabel = SEV[interaction.severity] ?: interaction.severity
    // Only the exact string "dangerous" gets the error color; "caution" and any unknown severity
    // get the tertiary color.
    val isDangerous = interaction.severity == "dangerous"

    Text(
        severityLabel,
        style = MaterialTheme.typography.labelSmall,
        color = if (isDangerous) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onTertiaryContainer
        },
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
    )
}
