/*
 * Room entity for the substances table, keyed by name. norm is stored in the canonical column, and
 * the half-life and dose bounds are nullable.
 */
package com.mf.drugjournal.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "substances")
data class Substance(
    @PrimaryKey val name: String,
    val display: String,
    val zh: String,
    @ColumnInfo(name = "canonical") val norm: String,
    val category: String,
    val cls: String,
    val icl: String,
    val hl: Double?,
    val doseLo: Double?,
    val doseHi: Double?,
    val doseUnit: String,
    val route: String,
)
