/*
 * Immutable UI state for update checks; defaults mean idle, without info or message.
 */
package com.mf.drugjournal.ui

import com.mf.drugjournal.update.UpdateInfo

data class UpdateState(
    val checking: Boolean = false,
    val info: UpdateInfo? = null,
    val downloading: Boolean = false,
    val message: String? = null
)
