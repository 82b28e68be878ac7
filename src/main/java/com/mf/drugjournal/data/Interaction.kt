package com.mf.drugjournal.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The key of an unordered class pair: the two classes in sorted order, "a|b". */
fun interactionKey(a: String, b: String) = if (a < b) "$a|$b" else "$b|$a"

/**
 * Sorted key gives each unordered class pair a single row.
 */
@Entity(tableName = "interactions")
data class Interaction(
    @PrimaryKey val key: String,        // "classA|classB", the two classes in sorted order
    val classA: String,
    val classB: String,
    val severity: String,
    val note: String
)
