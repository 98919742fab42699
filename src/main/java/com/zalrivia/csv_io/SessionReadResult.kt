/*
 * Result of reading a session CSV: the session with its readings, start list and racers.
 */
package com.zalrivia.csv_io

import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import com.zalrivia.common.database.StartList

class SessionReadResult(val session: Session, val data: List<RacerData>, val startList: StartList, val racers : List<Racer>) : CsvReadResult()
