package com.mf.drugjournal.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * A journal day runs 06:00 -> 06:00 (local), so an instant before 06:00 belongs to the
 * previous day.
 */
object DayMath {
    /** Boundary hour: a new day begins at 06:00 local. */
    private const val BOUNDARY_HOUR = 6
    fun zone(): ZoneId = ZoneId.systemDefault()
    /** Which journal day does an epoch-millis instant belong to? */
    fun dayFor(ts: Long, zone: ZoneId = zone()): JournalDay {
        val z = Instant.ofEpochMilli(ts).atZone(zone)
        // Before 06:00 counts as the previous date: 02:30 on 10 March yields the 9 March day.
        val date = if (z.hour < BOUNDARY_HOUR) z.toLocalDate().minusDays(1) else z.toLocalDate()
        return dayAt(date, zone)
    }
    /** Build the JournalDay for a given date (06:00 of that date -> 06:00 of next). */
    fun dayAt(date: LocalDate, zone: ZoneId = zone()): JournalDay {
        val start = date.atTime(LocalTime.of(BOUNDARY_HOUR, 0)).atZone(zone).toInstant().toEpochMilli()
        // End is the next date's 06:00, not start plus 24h, so days across a DST change last 23 or
        // 25 hours.
        val end = date.plusDays(1).atTime(LocalTime.of(BOUNDARY_HOUR, 0)).atZone(zone).toInstant().toEpochMilli()
        return JournalDay(date, start, end)
    }
    fun shift(day: JournalDay, delta: Long, zone: ZoneId = zone()): JournalDay =
        dayAt(day.date.plusDays(delta), zone)
    fun isCurrent(day: JournalDay, zone: ZoneId = zone()): Boolean =
        day.date == dayFor(System.currentTimeMillis(), zone).date
}
