/*
 * Room access for the journal: reads return Flows that re-emit on table changes; writes are
 * suspend calls.
 */
package com.mf.drugjournal.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DrugDao {
    /**
     * Half-open [start, end) range, so an entry stamped exactly at end belongs to the next day.
     */
    @Query("SELECT * FROM entries WHERE ts >= :start AND ts < :end ORDER BY ts DESC")
    fun entriesBetween(start: Long, end: Long): Flow<List<Entry>>

    @Query("SELECT * FROM entries ORDER BY ts DESC")
    fun allEntries(): Flow<List<Entry>>

    /**
     * REPLACE lets one call both add and edit: an existing id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEntry(e: Entry)

    @Query("DELETE FROM entries WHERE id = :id")
    suspend fun deleteEntry(id: String)

    @Query("SELECT * FROM interactions")
    fun allInteractions(): Flow<List<Interaction>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInteractions(list: List<Interaction>)

    @Query("DELETE FROM entries")
    suspend fun clearEntries()

    @Query("SELECT COUNT(*) FROM substances")
    suspend fun substanceCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubstances(list: List<Substance>)

    /**
     * Ranks exact match 0, prefix 1, other substrings 2, then alphabetically: q 'can' orders
     * 'can', 'cannabis', 'pecan'.
     */
    @Query(
        """SELECT * FROM substances
           WHERE canonical LIKE '%' || :q || '%'
           ORDER BY
             CASE WHEN canonical = :q THEN 0
                  WHEN canonical LIKE :q || '%' THEN 1
                  ELSE 2 END,
             canonical"""
    )
    fun search(q: String): Flow<List<Substance>>
}
