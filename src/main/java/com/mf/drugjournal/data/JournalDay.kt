/*
 * Pairs a date with start and end timestamps, and derives an ISO key, a Chinese date label and a
 * weekday name from the date.
 */
package com.mf.drugjournal.data

import java.time.LocalDate

val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

data class JournalDay(
    val date: LocalDate,
    val start: Long,
    val end: Long,
) {
    val key: String get() = date.toString()
    val label: String get() = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    // dayOfWeek gives 1 for Monday, so subtracting 1 indexes the Monday-first list.
    val weekday: String get() = WEEKDAYS[date.dayOfWeek.value - 1]
}
