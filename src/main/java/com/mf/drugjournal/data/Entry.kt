/*
 * Holds one journal row in the Room "entries" table: a dose of a substance at a time stored in
 * column ts, with nullable hl and intensity defaulting to 2.
 */
package com.mf.drugjournal.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "entries")
data class Entry(
    @PrimaryKey val id: String,
    val name: String,
    val display: String,
    val dose: Double,
    val unit: String,
    val route: String,
    @ColumnInfo(name = "ts") val timeMillis: Long,
    val note: String,
    val icl: String,
    val hl: Double?,
    val intensity: Int = 2
)
