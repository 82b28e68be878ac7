/*
 * The sampled remaining-amount curve that PeakMath builds, together with its highest sample.
 */
package com.mf.drugjournal.data

data class JournalCurve(
    val points: List<Sample>,
    val peak: Sample,
)
