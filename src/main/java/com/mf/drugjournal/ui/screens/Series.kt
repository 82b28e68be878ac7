/*
 * Holds one plotted series: its names, route and color, plus an optional curve and hl value.
 */
package com.mf.drugjournal.ui.screens

import androidx.compose.ui.graphics.Color
import com.mf.drugjournal.data.JournalCurve

data class Series(val name: String, val display: String, val route: String, val color: Color, val curve: JournalCurve?, val hl: Double?)
