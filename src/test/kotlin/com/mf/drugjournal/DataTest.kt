package com.mf.drugjournal

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mf.drugjournal.data.AppDatabase
import com.mf.drugjournal.data.DayMath
import com.mf.drugjournal.data.Entry
import com.mf.drugjournal.data.PeakMath
import com.mf.drugjournal.data.Sample
import com.mf.drugjournal.data.Substance
import com.mf.drugjournal.data.interactionKey
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The data rules behind the screens; a plain Application, so App's own database stays closed. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DataTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val zone = ZoneId.of("Europe/Berlin")
    private fun entry(name: String, dose: Double, unit: String, time: Long, hl: Double? = 60.0) =
        Entry(name + time, name, name, dose, unit, "口服", time, "", "x", hl)

    @Test fun version1DatabaseMigrates() {
        val file = context.getDatabasePath("drug_journal.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE entries (id TEXT NOT NULL, name TEXT NOT NULL, display TEXT NOT NULL, dose REAL NOT NULL, unit TEXT NOT NULL, route TEXT NOT NULL, ts INTEGER NOT NULL, note TEXT NOT NULL, icl TEXT NOT NULL, hl REAL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE interactions (`key` TEXT NOT NULL, classA TEXT NOT NULL, classB TEXT NOT NULL, severity TEXT NOT NULL, note TEXT NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("CREATE TABLE substances (name TEXT NOT NULL, display TEXT NOT NULL, zh TEXT NOT NULL, canonical TEXT NOT NULL, category TEXT NOT NULL, cls TEXT NOT NULL, icl TEXT NOT NULL, hl REAL, doseLo REAL, doseHi REAL, doseUnit TEXT NOT NULL, route TEXT NOT NULL, PRIMARY KEY(name))")
            db.execSQL("INSERT INTO entries VALUES ('e1', 'caffeine', 'Caffeine', 100, 'mg', '口服', 5, '', 'stimulant', 300)")
            db.version = 1
        }
        val db = AppDatabase.build(context)
        val rows = runBlocking { db.dao().allEntries().first() }
        db.close()
        assertEquals(listOf(Entry("e1", "caffeine", "Caffeine", 100.0, "mg", "口服", 5, "", "stimulant", 300.0, 2)), rows)
    }

    @Test fun journalDayStartsAtSixAndFollowsDst() {
        val early = LocalDate.of(2026, 3, 10).atTime(2, 30).atZone(zone).toInstant().toEpochMilli()
        assertEquals(LocalDate.of(2026, 3, 9), DayMath.dayFor(early, zone).date)
        val dst = DayMath.dayAt(LocalDate.of(2026, 3, 28), zone)
        assertEquals(23 * 3_600_000L, dst.end - dst.start)
        assertEquals("2026年3月28日", dst.label)
        assertEquals("周六", dst.weekday)
    }

    @Test fun peakMathConvertsCarriesOverAndSteps() {
        val start = 0L; val end = 8 * 3_600_000L; val dose = 2 * 3_600_000L
        val grams = PeakMath.curve(listOf(entry("a", 1.0, "g", dose)), start, end)!!
        val milligrams = PeakMath.curve(listOf(entry("a", 1000.0, "mg", dose)), start, end)!!
        assertEquals(1000.0, grams.peak.value, 1e-9)
        assertEquals(milligrams.points, grams.points)
        assertFalse(PeakMath.eligible(entry("a", 1.0, "ml", dose)))
        assertFalse(PeakMath.eligible(entry("a", 1.0, "mg", dose, hl = null)))

        // 240 minutes before the window at a 120-minute half-life leaves a quarter.
        val carried = PeakMath.curve(listOf(entry("a", 100.0, "mg", start - 240 * 60_000L, 120.0)), start, end)!!
        assertEquals(Sample(start, 25.0), carried.peak)

        val step = milligrams.points.filter { it.time == dose }
        assertEquals(listOf(0.0, 1000.0), step.map { it.value })
        assertNull(PeakMath.curve(listOf(entry("a", 1.0, "mg", dose), entry("b", 1.0, "mg", dose)), start, end))
    }

    @Test fun searchRanksExactThenPrefixThenSubstring() {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        fun sub(norm: String) = Substance(norm, norm, "", norm, "", "", "x", null, null, null, "mg", "")
        val names = runBlocking {
            db.dao().insertSubstances(listOf(sub("xcodex"), sub("codeine"), sub("code"), sub("other")))
            db.dao().search("code").first().map { it.norm }
        }
        db.close()
        assertEquals(listOf("code", "codeine", "xcodex"), names)
        assertEquals(interactionKey("opioid", "benzo"), interactionKey("benzo", "opioid"))
    }
}
