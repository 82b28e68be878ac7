/*
 * Builds a curve of the remaining drug amount over a time window. Each usable entry becomes a
 * milligram dose with a half-life in minutes. Doses taken before the window are decayed to its
 * start. The curve then steps through grid and dose times, decaying the pools and adding doses.
 */
package com.mf.drugjournal.data

import kotlin.math.pow

object PeakMath {

    private data class Event(val time: Long, val mass: Double, val halfLife: Double)

    // Converts an entry to a dose in milligrams; null when the unit is unknown or the values are unusable.
    private fun event(entry: Entry): Event? {
        val toMilligrams = when (entry.unit.trim().lowercase()) {
            "mg", "毫克" -> 1.0
            "g", "克" -> 1000.0
            "ug", "µg", "μg", "mcg", "微克" -> 0.001
            else -> return null
        }
        val dose = entry.dose * toMilligrams
        val halfLife = entry.hl
        return if (
            halfLife != null && halfLife.isFinite() && halfLife > 0 &&
            dose.isFinite() && dose > 0
        ) Event(entry.timeMillis, dose, halfLife) else null
    }

    /**
     * True only for a known unit with a positive, finite converted dose and half-life.
     */
    fun eligible(entry: Entry): Boolean = event(entry) != null

    fun curve(records: List<Entry>, start: Long, end: Long): JournalCurve? {
        // Empty records give zero distinct pairs, so they yield null, as mixed names or routes do.
        val sameDrug = end > start &&
            records.map { it.name to it.route.trim() }.distinct().size == 1
        return if (sameDrug) buildCurve(records, start, end) else null
    }

    /**
     * Like curve, but with no single name and route check, so different drugs are summed.
     */
    fun combined(records: List<Entry>, start: Long, end: Long): JournalCurve? =
        buildCurve(records, start, end)

    private fun buildCurve(records: List<Entry>, start: Long, end: Long): JournalCurve? {
        if (end <= start) return null
        // Doses after end are dropped, while earlier ones carry over into the window.
        val events = records.mapNotNull(::event)
            .filter { it.time <= end }
            .sortedBy { it.time }
        if (events.isEmpty()) return null

        val stepCount = 120
        val keyTimes = sortedSetOf(start, end)
        for (index in 1 until stepCount) {
            // Multiplying before dividing keeps Long steps even: a 0–12000 ms window gives steps
            // 100 ms apart.
            keyTimes.add(start + (end - start) * index / stepCount)
        }
        keyTimes.addAll(events.map { it.time }.filter { it in start..end })

        // Remaining amount per half-life, carried over from doses taken before the window starts.
        val history = linkedMapOf<Double, Double>()
        for (event in events.takeWhile { it.time < start }) {
            val minutesBefore = (start - event.time) / 60_000.0
            // Example: 100 mg with a 60-minute half-life, taken 120 minutes before start, leaves
            // 25 mg.
            val decayed = event.mass * 2.0.pow(-minutesBefore / event.halfLife)
            history[event.halfLife] = (history[event.halfLife] ?: 0.0) + decayed
        }

        val byTime = events.groupBy { it.time }
        val curve = mutableListOf<Sample>()
        var previous = start
        for (time in keyTimes) {
            val minuteAge = (time - previous) / 60_000.0
            // Doses sharing a half-life decay identically, so one factor per pool suffices. At
            // start the age is zero.
            history.replaceAll { halfLife, mass -> mass * 2.0.pow(-minuteAge / halfLife) }
            // A sample just before the dose so the curve shows a vertical step.
            if (time > start && byTime[time].orEmpty().isNotEmpty())
                curve += Sample(time, history.values.sum())
            for (event in byTime[time].orEmpty()) {
                history[event.halfLife] = (history[event.halfLife] ?: 0.0) + event.mass
            }
            curve += Sample(time, history.values.sum())
            previous = time
        }

        val peak = curve.maxBy { it.value }
        // The start and end samples always exist, so maxBy succeeds. A peak that is zero or not
        // finite gives null.
        return if (peak.value.isFinite() && peak.value > 0.0) JournalCurve(curve, peak) else null
    }
}
