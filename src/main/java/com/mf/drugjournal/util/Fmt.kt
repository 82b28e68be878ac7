/*
 * Formats timestamps as 24-hour clock text and minute counts as hours-and-minutes strings.
 */
package com.mf.drugjournal.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.round

private val fmt = SimpleDateFormat("HH:mm", Locale.CHINA)
fun fmtTime(millis: Long): String = fmt.format(Date(millis))

fun fmtDur(min: Double): String {
    // For example, 90.4 rounds to 90, giving 1小时30分.
    val total = round(min).toInt(); val h = total / 60; val m = total % 60
    return if (m == 0) "${h}小时" else "${h}小时${m}分"
}
