/*
 * One point on a curve: a millisecond timestamp and the remaining amount at that time.
 */
package com.mf.drugjournal.data

data class Sample(val time: Long, val value: Double)
