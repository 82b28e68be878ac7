package com.mf.drugjournal.update

/**
 * One release offered by the update server; versionCode is compared with this build's.
 */
data class UpdateInfo(
    val versionCode: Int,
    val version: String,
    val notes: String?,
    val url: String,
    val force: Boolean,
)
