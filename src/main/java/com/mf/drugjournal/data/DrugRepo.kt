/*
 * Wraps the DAO from AppDatabase, seeding the substance and interaction tables from the bundled
 * drugs.json asset and then exposing searches, entry queries and entry writes. The init block
 * launches the import on the given scope without waiting, so queries made right after construction
 * can see empty tables until it finishes. Saved journal entries each get a new random UUID as
 * their id.
 */
package com.mf.drugjournal.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject

class DrugRepo(private val db: AppDatabase, context: Context, scope: CoroutineScope) {
    private val dao = db.dao()

    val interactions: Flow<List<Interaction>> = dao.allInteractions()

    init {
        scope.launch {
            // The import runs only while the substance table is empty, so later constructions skip
            // it.
            if (dao.substanceCount() == 0) {
                // Any exception from reading or parsing the asset is discarded.
                runCatching { import(context) }
            }
        }
    }

    // Loads the bundled drugs.json into the substances and interactions tables.
    private suspend fun import(context: Context) {
        val text = context.assets.open("drugs.json").bufferedReader().use { it.readText() }
        val o = JSONObject(text)

        val subs = o.getJSONArray("substances")
        val substances = ArrayList<Substance>(subs.length())
        for (i in 0 until subs.length()) {
            val s = subs.getJSONObject(i)
            // A zh array is joined into one comma-separated string, so ["a","b"] becomes "a,b"; a
            // missing array gives "".
            val zh = if (s.has("zh")) {
                val zhArr = s.getJSONArray("zh")
                (0 until zhArr.length()).joinToString(",") { zhArr.getString(it) }
            } else ""
            val dose = s.optJSONObject("dose")
            // A missing display or norm falls back to the name, with norm lowercased; a missing
            // icl becomes "other"; optDouble yields NaN for an absent lo or hi, which is mapped to
            // null.
            substances += Substance(
                name = s.getString("name"),
                display = s.optString("display", s.getString("name")),
                zh = zh,
                norm = s.optString("norm", s.getString("name").lowercase()),
                category = s.optString("category"),
                cls = s.optString("cls"),
                icl = s.optString("icl", "other"),
                hl = if (s.has("hl")) s.getDouble("hl") else null,
                doseLo = dose?.optDouble("lo")?.takeIf { !it.isNaN() },
                doseHi = dose?.optDouble("hi")?.takeIf { !it.isNaN() },
                doseUnit = dose?.optString("unit") ?: "",
                route = dose?.optString("route") ?: ""
            )
        }
        // Substances are written before the interactions array is read.
        dao.insertSubstances(substances)

        val ints = o.getJSONArray("interactions")
        val interactions = ArrayList<Interaction>(ints.length())
        for (i in 0 until ints.length()) {
            val x = ints.getJSONObject(i)
            val a = x.getString("classA"); val b = x.getString("classB")
            // Because the key is sorted, classes "b","a" and "a","b" both give "a|b".
            val key = interactionKey(a, b)
            // A missing severity defaults to "caution".
            interactions += Interaction(key, a, b, x.optString("severity", "caution"), x.optString("note"))
        }
        dao.insertInteractions(interactions)
    }

    fun search(q: String) = dao.search(q.trim())
    fun entriesBetween(start: Long, end: Long) = dao.entriesBetween(start, end)
    fun allEntries() = dao.allEntries()

    suspend fun save(name: String, display: String, dose: Double, unit: String, route: String,
                     timeMillis: Long, note: String, icl: String, hl: Double?, intensity: Int = 2) {
        // A fresh id on every call means this adds a new row rather than replacing an existing
        // entry.
        dao.upsertEntry(Entry(UUID.randomUUID().toString(), name, display, dose, unit, route,
            timeMillis, note, icl, hl, intensity))
    }
    suspend fun delete(id: String) {
        dao.deleteEntry(id)
    }
    suspend fun clear() {
        dao.clearEntries()
    }
}
