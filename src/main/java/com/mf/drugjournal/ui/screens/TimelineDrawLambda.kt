/*
 * Packs a timeline's drawing inputs into a callable object that Compose can run as a DrawScope
 * lambda.
 */
package com.mf.drugjournal.ui.screens

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.mf.drugjournal.data.JournalCurve

class TimelineDrawLambda(
    private val lineColor: Long,
    private val curve: JournalCurve,
    private val fillColor: Long,
    private val points: List<TimelinePoint>,
    private val gridColor: Long,
    private val axisColor: Long,
    private val maxValue: Double,
    private val highlightColor: Long,
    private val showGrid: Boolean,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Passes the stored values to drawTimeline in its parameter order with the scope last, so
        // the colors stay as Long values.
        drawTimeline(lineColor, curve, fillColor, points, gridColor, axisColor, maxValue, highlightColor, showGrid, scope)
    }
}
