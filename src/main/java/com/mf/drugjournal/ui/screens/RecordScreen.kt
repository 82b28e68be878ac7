package com.mf.drugjournal.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mf.drugjournal.data.Substance
import com.mf.drugjournal.data.interactionKey
import com.mf.drugjournal.ui.MainViewModel
import com.mf.drugjournal.util.fmtDur

@Composable
fun RecordScreen(vm: MainViewModel) {
    val results by vm.searchResults.collectAsState()
    val interactions by vm.interactions.collectAsState()
    val dayEntries by vm.dayEntries.collectAsState()
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Substance?>(null) }
    var dose by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("") }
    var route by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var intensity by remember { mutableIntStateOf(2) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            query, { query = it; picked = null; vm.onQuery(it) }, Modifier.fillMaxWidth(),
            label = { Text("搜索药物") }, singleLine = true,
        )
        val s = picked
        if (s == null) {
            results.forEach { r ->
                ListItem(
                    headlineContent = { Text(r.display) },
                    supportingContent = { Text(listOf(r.zh, r.category).filter { it.isNotBlank() }.joinToString(" · ")) },
                    modifier = Modifier.clickable {
                        picked = r; dose = r.doseLo?.toString() ?: ""; unit = r.doseUnit; route = r.route
                        note = ""; intensity = 2
                    },
                )
            }
            return@Column
        }
        Text(s.display, style = MaterialTheme.typography.titleMedium)
        if (s.zh.isNotBlank()) Text(s.zh, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("常用剂量：${s.doseLo ?: "?"}–${s.doseHi ?: "?"} ${s.doseUnit} · ${s.route}")
        s.hl?.let { Text("半衰期：${fmtDur(it)}") }
        val keys = dayEntries.map { interactionKey(s.icl, it.icl) }.toSet()
        interactions.filter { it.key in keys }.forEach { x ->
            Surface(
                color = if (x.severity == "dangerous") MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.tertiaryContainer,
                shape = MaterialTheme.shapes.small,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InteractionLabel(x)
                    Text(x.note, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(end = 8.dp))
                }
            }
        }
        OutlinedTextField(
            dose, { dose = it }, Modifier.fillMaxWidth(), label = { Text("剂量") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(unit, { unit = it }, Modifier.fillMaxWidth(), label = { Text("单位") }, singleLine = true)
        OutlinedTextField(route, { route = it }, Modifier.fillMaxWidth(), label = { Text("途径") }, singleLine = true)
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("备注") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("强度")
            for (i in 1..3) FilterChip(intensity == i, { intensity = i }, label = { Text("$i") })
        }
        val amount = dose.toDoubleOrNull()
        Button(
            onClick = {
                vm.save(s.name, s.display, amount!!, unit, route, System.currentTimeMillis(), note, s.icl, s.hl, intensity)
                picked = null; query = ""; vm.onQuery("")
            },
            enabled = amount != null,
        ) { Text("保存") }
    }
}
