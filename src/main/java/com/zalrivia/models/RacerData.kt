/*
 * Room entity for one timed run in the racer_data table, holding bib and run numbers, start, three
 * split and finish times, and status flags, tied to its session through sessionId.
 */
package com.zalrivia.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The sessionId and memLoc indexes serve the join and memLoc filter in SessionDao.findRacerData.
 */
@Entity(
    tableName = "racer_data",
    indices = [Index(value = ["sessionId"]), Index(value = ["memLoc"])]

)
data class RacerData(
    @PrimaryKey(autoGenerate = true)
    var id: Long,

    var sessionId: Long,

    var memLoc: Int,

    var bibNumber: Int,

    var runNumber: Int,

    var startDateMilis: Long,

    var startTime: Long,
    var split1: Long,
    var split2: Long,
    var split3: Long,
    var finishTime: Long,

    var dualTime : Boolean,
    var didNotFinish: Boolean,

    var disqualified: Boolean,

    var deleted: Boolean
)
