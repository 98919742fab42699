/*
 * Result of reading a start list CSV: list and racers.
 */
package com.zalrivia.csv_io

import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.StartList

class StartListReadResult(val startList: StartList, val racers : List<Racer>) : CsvReadResult()
