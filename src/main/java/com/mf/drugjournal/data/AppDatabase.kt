/*
 * Declares the Room database over substances, interactions and entries, opened from
 * drug_journal.db, and upgrades version 1 files in place.
 */
package com.mf.drugjournal.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Substance::class, Interaction::class, Entry::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): DrugDao
    companion object {
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "drug_journal.db")
                .addMigrations(object : Migration(1, 2) {
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // NOT NULL needs a DEFAULT so existing entry rows get intensity 2; without
                        // this migration Room fails to open a version 1 database.
                        db.execSQL("ALTER TABLE entries ADD COLUMN intensity INTEGER NOT NULL DEFAULT 2")
                    }
                })
                .build()
    }
}
