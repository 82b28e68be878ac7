package com.mf.drugjournal.data

/**
 * hl, doseLo and doseHi may be null, so readers must handle their absence.
 */
data class Substance(
    val name: String,
    val display: String,
    val zh: String,
    val norm: String,
    val category: String,
    val cls: String,
    val icl: String,
    val hl: Double?,
    val doseLo: Double?,
    val doseHi: Double?,
    val doseUnit: String,
    val route: String,
)
