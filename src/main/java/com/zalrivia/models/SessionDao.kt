/*
 * Room data-access interface that inserts sessions and run rows and looks them up by timer address
 * and session number, with runs reached through their owning session.
 */
package com.zalrivia.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SessionDao {
    /**
     * Returns the generated row ids in the same order as the input list.
     */
    @Insert
    fun insertSessions(sessions: List<Session>): List<Long>

    /**
     * Each RacerData needs its sessionId set to an inserted session's id for findRacerData to
     * reach it.
     */
    @Insert
    fun insertRacerData(data: List<RacerData>): List<Long>

    /**
     * LIKE treats percent and underscore in timerAddress as wildcards and ignores ASCII case, so
     * the result is a list.
     */
    @Query("select * from sessions where timerAddress like :timerAddress and sessionNumber like :sessionNumber")
    fun findSession(timerAddress: String, sessionNumber: Int): List<Session>

    // racer_data has no timer columns, so the owning session is matched through sessionId
    @Query("select racer_data.* from racer_data inner join sessions on racer_data.sessionId = sessions.id where sessions.timerAddress like :timerAddress and sessions.sessionNumber like :sessionNumber and racer_data.memLoc = :memLoc")
    fun findRacerData(timerAddress: String, sessionNumber: Int, memLoc: Int): List<RacerData>
}
