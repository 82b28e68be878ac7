package com.mf.drugjournal.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.mf.drugjournal.data.JournalCurve
import com.mf.drugjournal.data.PeakMath
import com.mf.drugjournal.ui.MainViewModel
import com.mf.drugjournal.util.fmtTime
import java.time.Instant
import java.time.ZoneOffset

/** A dose drawn as a dot on its curve: time in milliseconds, value in milligrams. */
data class TimelinePoint(val time: Long, val value: Double)

private val PALETTE = listOf(Color(0xFF0C8C80), Color(0xFFB5654E), Color(0xFF5C6B7A), Color(0xFFC5A878), Color(0xFF7A5CA8))

/** Draws one curve over its whole span, scaled so that maxValue reaches the top; colours are ARGB. */
fun drawTimeline(
    lineColor: Long, curve: JournalCurve, fillColor: Long, points: List<TimelinePoint>, gridColor: Long,
    axisColor: Long, maxValue: Double, highlightColor: Long, showGrid: Boolean, scope: DrawScope,
) = with(scope) {
    val t0 = curve.points.first().time
    val span = (curve.points.last().time - t0).toFloat()
    fun at(time: Long, value: Double) =
        Offset((time - t0) / span * size.width, size.height * (1 - (value / maxValue).toFloat()))
    if (showGrid) for (i in 1..3) {
        drawLine(Color(gridColor), Offset(0f, size.height * i / 4), Offset(size.width, size.height * i / 4))
        drawLine(Color(gridColor), Offset(size.width * i / 4, 0f), Offset(size.width * i / 4, size.height))
    }
    val line = Path()
    curve.points.forEachIndexed { i, p -> at(p.time, p.value).let { if (i == 0) line.moveTo(it.x, it.y) else line.lineTo(it.x, it.y) } }
    val fill = Path().apply { addPath(line); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
    drawPath(fill, Color(fillColor))
    drawPath(line, Color(lineColor), style = Stroke(2.dp.toPx()))
    drawLine(Color(axisColor), Offset(0f, size.height), Offset(size.width, size.height))
    drawLine(Color(axisColor), Offset.Zero, Offset(0f, size.height))
    drawCircle(Color(highlightColor), 4.dp.toPx(), at(curve.peak.time, curve.peak.value))
    points.forEach { drawCircle(Color(lineColor), 3.dp.toPx(), at(it.time, it.value)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineScreen(vm: MainViewModel) {
    val day by vm.viewDay.collectAsState()
    val entries by vm.dayEntries.collectAsState()
    val all by vm.all.collectAsState()
    var picking by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.prevDay() }) { Text("‹") }
            TextButton(onClick = { picking = true }, Modifier.weight(1f)) { Text("${day.label} ${day.weekday}") }
            TextButton(onClick = { vm.nextDay() }) { Text("›") }
            TextButton(onClick = { vm.goToday() }) { Text("今天") }
        }

        // One group of the day's entries per substance and route; series[i] is drawn from groups[i].
        val groups = entries.groupBy { it.name to it.route.trim() }
        val series = groups.entries.mapIndexed { i, (k, list) ->
            val e = list.first()
            val history = all.filter { it.name == k.first && it.route.trim() == k.second }
            Series(e.name, e.display, e.route, PALETTE[i % PALETTE.size], PeakMath.curve(history, day.start, day.end), e.hl)
        }
        val combined = PeakMath.combined(all, day.start, day.end)
        if (combined != null) {
            val max = combined.peak.value
            Canvas(Modifier.fillMaxWidth().height(180.dp).padding(vertical = 8.dp)) {
                TimelineDrawLambda(colors.outline.toArgb().toLong(), combined, colors.surfaceContainerHigh.toArgb().toLong(),
                    emptyList(), colors.outlineVariant.toArgb().toLong(), colors.onSurfaceVariant.toArgb().toLong(), max,
                    colors.primary.toArgb().toLong(), true)(this)
                for ((s, list) in series.zip(groups.values)) {
                    val c = s.curve ?: continue
                    val dots = list.mapNotNull { e -> c.points.lastOrNull { it.time == e.timeMillis }?.let { TimelinePoint(it.time, it.value) } }
                    TimelineDrawLambda(s.color.toArgb().toLong(), c, s.color.copy(alpha = 0.15f).toArgb().toLong(), dots,
                        0, 0, max, colors.error.toArgb().toLong(), false)(this)
                }
            }
            Text("合计峰值 ${fmtTime(combined.peak.time)} · ${"%.1f".format(combined.peak.value)} mg")
        }
        for (s in series) {
            val c = s.curve ?: continue
            Text("${s.display} ${s.route}：峰值 ${fmtTime(c.peak.time)} · ${"%.1f".format(c.peak.value)} mg", color = s.color)
        }
        entries.filterNot(PeakMath::eligible).forEach {
            Text("${it.display}：单位或半衰期未知，无曲线", color = colors.onSurfaceVariant)
        }

        val lines = entries.map { "${fmtTime(it.timeMillis)} ${it.display} ${it.dose} ${it.unit} ${it.route}" }
        entries.forEachIndexed { i, e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lines[i], Modifier.weight(1f))
                TextButton(onClick = { vm.delete(e.id) }) { Text("删除") }
            }
        }
        ForumShare(key = day.key, body = (listOf("${day.label} ${day.weekday}") + lines).joinToString("\n"), curve = combined)
    }

    if (picking) {
        val state = rememberDatePickerState(day.date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { vm.setDay(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    picking = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("取消") } },
        ) { DatePicker(state) }
    }
}
