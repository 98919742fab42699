/*
 * Room data-access interface for start lists and their racers, covering bulk inserts, reads and
 * updates keyed by primary id.
 */
package com.zalrivia.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface StartListDao {
    /**
     * Returned ids supply the startListId values racers need before insertRacers.
     */
    @Insert
    fun insertAll(startLists: List<StartList>): List<Long>

    /**
     * Reads every start list with no filter or ordering.
     */
    @Query("select * from startlists")
    fun getStartLists(): List<StartList>

    @Insert
    fun insertRacers(racers: List<Racer>): List<Long>

    /**
     * Racers are tied to a start list by the startListId column.
     */
    @Query("select * from racer where startListId = :startListId")
    fun getRacers(startListId:Long): List<Racer>

    /**
     * Rows are matched by primary key, and a StartList with no matching id changes nothing.
     */
    @Update
    fun updateStartList(vararg startList: StartList)

    /**
     * Each Racer is updated by its primary key.
     */
    @Update
    fun updateRacers(vararg racers: Racer)
}
