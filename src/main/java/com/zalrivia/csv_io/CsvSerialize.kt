/*
 * Converts start lists and timing sessions to and from one CSV layout: a separator meta row, a
 * type row holding a CsvType name, key/value metadata rows, then a header row and one row per
 * racer. The write functions emit rows through CsvWriter in a fixed order. readCsv first calls
 * readMeta, which sets the separator and picks the type, then readSession or readStartList reads
 * the remaining metadata in that same order, taking the second cell of each row by position. Racer
 * rows are read by header key, and any column with an unknown key is ignored.
 */
package com.zalrivia.csv_io

import com.zalrivia.common.database.Racer
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import com.zalrivia.common.database.StartList
import com.zalrivia.common.util.NumberStuff
import org.threeten.bp.Instant
import java.io.IOException
import java.io.Reader
import java.io.Writer

const val KEY_BIB_NUMBER = "Bib#"
const val KEY_NAME = "Name"
const val KEY_YOB = "YOB"
const val KEY_CLASS = "Class"
const val KEY_FINISH_TIME = "Finish Time"
const val KEY_START_DATE_TIME = "Start Time"
const val KEY_SPLIT_ONE = "Split 1"
const val KEY_SPLIT_TWO = "Split 2"
const val KEY_SPLIT_THREE = "Split 3"
const val KEY_FINISH_STATUS = "Status"
const val KEY_MEM_LOC = "SEQ"
const val KEY_GENDER = "Gender"
const val KEY_SESSION_NUMBER = "Session #"
const val KEY_EVENT = "Event"
const val KEY_HILL = "Hill"
const val KEY_WEATHER = "Weather"
const val KEY_SNOW_CONDITIONS = "Snow conditions"
const val KEY_DATE = "Date"
const val KEY_TIME = "Time"
const val KEY_START_LIST_NAME = "Start List Name"
const val KEY_TEAM_NAME = "Team Name"

/**
 * Indexed by session.snowType when writing; a negative snowType writes an empty cell instead.
 */
val SNOW_CONDITIONS = listOf("Hard", "Medium", "Soft")
/**
 * Column order for start list files; writeStartList emits each racer's fields in exactly this
 * order.
 */
val START_LIST_HEADERS = listOf(KEY_BIB_NUMBER, KEY_NAME, KEY_YOB, KEY_CLASS, KEY_GENDER)
/**
 * Column order for session files; writeSession emits fields in this order, including blanks for
 * missing racers, so cells stay under their headers.
 */
val SESSION_HEADERS = listOf(
        KEY_BIB_NUMBER,
        KEY_NAME,
        KEY_YOB,
        KEY_CLASS,
        KEY_GENDER,
        KEY_START_DATE_TIME,
        KEY_FINISH_TIME,
        KEY_SPLIT_ONE,
        KEY_SPLIT_TWO,
        KEY_SPLIT_THREE,
        KEY_FINISH_STATUS,
        KEY_MEM_LOC)


/**
 * Status cell values; readers upper-case the cell before comparing, so "dnf" or "dq" also match.
 */
const val DID_NOT_FINISH = "DNF"
const val DISQUALIFIED = "DQ"


/**
 * Writes the team name, start list name and date rows, then the racers sorted by bib.
 */
fun writeStartList(startList: StartList, writer: Writer) {
    val csvWriter = CsvWriter(writer)
    csvWriter.separatorMetaRow()
    csvWriter.rawRow(CsvType.START_LIST.name)
    csvWriter.row(KEY_TEAM_NAME, startList.teamName)
    csvWriter.row(KEY_START_LIST_NAME, startList.startListName)
    csvWriter.row(KEY_DATE, startList.creationDate)
    csvWriter.headerRow(START_LIST_HEADERS)
    val racers = Racer.sortRacerByBib(startList)
    for (racer in racers) {
        // The list may hold soft-deleted racers; only the active ones are exported.
        if (racer.deleted) continue
        // Gender is stored as an ordinal of Racer.Gender and written by name; readers map the name
        // back to the ordinal with getForName.
        val gender = Racer.Gender.values()[racer.gender].name
        csvWriter.field(racer.bibNumber.toString())
        csvWriter.field(racer.name)
        csvWriter.field(racer.birthYear)
        // The class is exported for people reading the file, but readStartList ignores this
        // column.
        csvWriter.field(racer.getAgeClass())
        csvWriter.field(gender)
        csvWriter.endRow()
    }
}


/**
 * Expects readMeta to have consumed the meta rows already; the three metadata rows must follow in
 * writeStartList's order, and each `!!` throws if the input ends early.
 */
fun readStartList(csv: CsvReader): StartListReadResult {
    val startList = StartList()
    var row = csv.row()!!
    startList.teamName = row[1]
    row = csv.row()!!
    startList.startListName = row[1]
    row = csv.row()!!
    startList.creationDate = row[1]

    csv.headerRow()

    val racers = mutableListOf<Racer>()
    while (true) {
        row = csv.row() ?: break
        val racer = Racer()
        csv.forEachField(row) { key, value ->
            when (key) {
                KEY_BIB_NUMBER -> {
                    // toInt throws NumberFormatException on an empty or non-numeric bib or YOB,
                    // which aborts the whole read.
                    racer.bibNumber = value.toInt()
                }
                KEY_NAME -> {
                    racer.name = value
                }
                KEY_YOB -> {
                    racer.birthYear = value.toInt()
                }
                KEY_CLASS -> {
                    /* ignore */
                }
                KEY_GENDER -> {
                    racer.gender = Racer.Gender.getForName(value).ordinal
                }
            }
            racer.startList = startList
        }
        racers.add(racer)
    }

    return StartListReadResult(startList, racers)
}


/**
 * Racers come from RacerData.getRacersForSession and are ordered by the comparator chosen for
 * sortType before writing.
 */
fun writeSession(session: Session, sortType: RacerData.SortType, writer: Writer) {
    val csvWriter = CsvWriter(writer)
    csvWriter.separatorMetaRow()
    csvWriter.rawRow(CsvType.SESSION.name)

    // Team and start list rows are written only when a start list is linked; readSession checks
    // the first metadata key to tell the two cases apart.
    if (session.startList != null) {
        csvWriter.row(KEY_TEAM_NAME, session.startList?.teamName ?: "")
        csvWriter.row(KEY_START_LIST_NAME, session.startList?.startListName ?: "")
    }
    csvWriter.row(KEY_SESSION_NUMBER, session.sessionNumber.toString())
    csvWriter.row(KEY_DATE, session.startDate ?: "")
    csvWriter.row(KEY_TIME, session.startDateTime ?: "")
    csvWriter.row(KEY_EVENT, session.event)
    csvWriter.row(KEY_HILL, session.hillName)
    csvWriter.row(KEY_SNOW_CONDITIONS, if (session.snowType >= 0) SNOW_CONDITIONS[session.snowType] else "")
    csvWriter.row(KEY_WEATHER, session.weather)

    // This empty row separates the metadata from the header; readSession skips exactly one row
    // here.
    csvWriter.rawRow("")

    csvWriter.headerRow(SESSION_HEADERS)
    val racers = RacerData.getRacersForSession(session)
    racers.sortWith(RacerData.comparatorForSortType(sortType))
    for (racerData in racers) {
        csvWriter.field(racerData.bibNumber)
        if (racerData.racer != null) {
            csvWriter.field(racerData.racer!!.name ?: "")
            csvWriter.field(racerData.racer!!.birthYear.toString())
            csvWriter.field(racerData.getAgeClass().name)
            csvWriter.field(Racer.Gender.values()[racerData.racer!!.gender].name)
        } else {
            // Without a linked racer, four empty cells stand in for name, YOB, class and gender,
            // keeping later columns aligned.
            repeat(4) { csvWriter.field() }
        }
        csvWriter.field(racerData.startDateTime ?: "")
        // Times are held in milliseconds and written in seconds, e.g. 83450 ms becomes 83.45
        // before formatting; readSession multiplies by 1000 to reverse this.
        csvWriter.field(NumberStuff.raceTimeExtendedFormat.format(racerData.finishTime / 1000f))
        csvWriter.field(NumberStuff.raceTimeExtendedFormat.format(racerData.split1 / 1000f))
        csvWriter.field(NumberStuff.raceTimeExtendedFormat.format(racerData.split2 / 1000f))
        csvWriter.field(NumberStuff.raceTimeExtendedFormat.format(racerData.split3 / 1000f))
        // If both flags are set, DQ is written because disqualified is tested first.
        when {
            racerData.disqualified -> {
                csvWriter.field(DISQUALIFIED)
            }
            racerData.didNotFinish -> {
                csvWriter.field(DID_NOT_FINISH)
            }
            else -> {
                csvWriter.field("")
            }
        }
        csvWriter.field(racerData.memLoc.toString())

        csvWriter.endRow()
    }
}


/**
 * Builds a new Session and StartList from rows that follow the order writeSession uses; the
 * metadata rows must be present, or a `!!` throws.
 */
fun readSession(csv: CsvReader): SessionReadResult {
    val startList = StartList()
    val session = Session()
    // Imported sessions belong to one import timer, apart from real timers, so ImportTask can
    // refuse a session number that was imported before.
    session.timerAddress = "import"


    // Instant.toString gives an ISO-8601 timestamp, which is also used as the start list's
    // creation date.
    session.createdAt = Instant.now().toString()
    startList.creationDate = session.createdAt

    var row = csv.row()!!

    val racers = mutableListOf<Racer>()
    val datas = mutableListOf<RacerData>()

    // A first key of Team Name means the team and start list rows are present, so the start list
    // is attached; otherwise this row already holds the session number.
    when (row[0]) {
        KEY_TEAM_NAME -> {
            session.startList = startList
            startList.teamName = row[1]
            row = csv.row()!!
            startList.startListName = row[1]
            row = csv.row()!!
            session.sessionNumber = row[1].toInt()
        }
        else -> {
            session.sessionNumber = row[1].toInt()
        }
    }

    row = csv.row()!!
    session.startDate = row[1]

    row = csv.row()!!
    session.startDateTime = row[1]

    row = csv.row()!!
    session.event = row[1]

    row = csv.row()!!
    session.hillName = row[1]

    row = csv.row()!!
    // An empty snow cell leaves snowType at its default.
    row[1].let {
        if (it.isNotEmpty()) {
            session.snowType = Session.SnowCondition.getSnowConditionIndex(it)
        }
    }
    row = csv.row()!!
    session.weather = row[1]

    // Skips the blank row that writeSession puts before the header.
    csv.row()

    csv.headerRow()

    while (true) {
        row = csv.row() ?: break
        val racer = Racer()
        val racerData = RacerData()
        // Each run is tagged with the session's timer address and number so it belongs to this
        // imported session.
        racerData.timerAddress = session.timerAddress
        racerData.sessionNumber = session.sessionNumber
        csv.forEachField(row) { key, value ->
            when (key) {
                KEY_BIB_NUMBER -> {
                    racer.bibNumber = value.toInt()
                    racerData.bibNumber = racer.bibNumber
                }
                KEY_NAME -> {
                    racer.name = value
                }
                KEY_YOB -> {
                    // An unreadable or empty YOB becomes -1 instead of failing, unlike
                    // readStartList.
                    racer.birthYear = value.toIntOrNull() ?: -1
                }
                KEY_CLASS -> {
                    racerData.ageClass = Racer.AgeClass.getClassForName(value).ordinal
                }
                KEY_START_DATE_TIME -> {
                    racerData.startDateTime = value
                }
                KEY_FINISH_TIME -> {
                    // Seconds are scaled back to milliseconds; a null parse result counts as 0,
                    // e.g. "83.45" gives 83450.
                    racerData.finishTime = ((NumberStuff.raceTimeExtendedFormat.parse(value)?.toDouble()
                            ?: 0.0) * 1000).toLong()
                }
                KEY_SPLIT_ONE -> {
                    racerData.split1 = ((NumberStuff.raceTimeExtendedFormat.parse(value)?.toDouble()
                            ?: 0.0) * 1000).toLong()
                }
                KEY_SPLIT_TWO -> {
                    racerData.split2 = ((NumberStuff.raceTimeExtendedFormat.parse(value)?.toDouble()
                            ?: 0.0) * 1000).toLong()
                }
                KEY_SPLIT_THREE -> {
                    racerData.split3 = ((NumberStuff.raceTimeExtendedFormat.parse(value)?.toDouble()
                            ?: 0.0) * 1000).toLong()
                }
                KEY_FINISH_STATUS -> {
                    when {
                        value.toUpperCase() == DID_NOT_FINISH -> {
                            racerData.didNotFinish = true
                            racerData.disqualified = false
                        }
                        value.toUpperCase() == DISQUALIFIED -> {
                            racerData.disqualified = true
                            racerData.didNotFinish = false
                        }
                        else -> {
                            racerData.disqualified = false
                            racerData.didNotFinish = false
                        }
                    }
                }
                KEY_MEM_LOC -> {
                    // A missing or non-numeric SEQ cell becomes 0.
                    racerData.memLoc = value.toIntOrNull() ?: 0
                }
                KEY_GENDER -> {
                    racer.gender = Racer.Gender.getForName(value).ordinal
                }
            }
        }
        racers.add(racer)
        datas.add(racerData)
    }

    // number the runs of each bib, counting from the end of the bib-sorted list
    var runNumber = 0
    // -1 serves as a "no bib yet" marker, so the first row always starts a new count.
    var lastBib = -1
    // sortedBy is stable and reversed flips equal bibs into reverse file order. For bibs 5, 3, 5
    // in file order, the traversal is 5 (third row), 5 (first row), 3, giving the third row run 1,
    // the first row run 2, and bib 3 run 1.
    datas.sortedBy { it.bibNumber }.reversed().forEach {
        if (it.bibNumber != lastBib) {
            lastBib = it.bibNumber
            runNumber = 0
        }
        runNumber += 1
        it.runNumber = runNumber
    }

    return SessionReadResult(session, datas, startList, racers)
}

/**
 * If the first raw line is a separator meta line, the separator is set and the type is read from
 * the next row; otherwise the first line itself is parsed as the type row.
 */
fun readMeta(csv: CsvReader): CsvType {
    val metaRaw = csv.rawRow()!!
    val splitter = csv.parseSeparatorMeta(metaRaw)
    val meta = if (splitter != null) {
        csv.separator = splitter
        csv.row()!!
    } else {
        csv.parseFields(metaRaw.reader())!!
    }
    when {
        // The type name is matched case-insensitively; any other value throws IOException.
        meta[0].toLowerCase() == CsvType.SESSION.name.toLowerCase() ->
            return CsvType.SESSION
        meta[0].toLowerCase() == CsvType.START_LIST.name.toLowerCase() ->
            return CsvType.START_LIST
        else ->
            throw IOException("failed to identify file")
    }
}


fun readCsv(reader: Reader): CsvReadResult {
    val csvReader = CsvReader(reader)
    // The when covers every CsvType, so adding a constant forces a new branch here.
    return when (readMeta(csvReader)) {
        CsvType.SESSION -> readSession(csvReader)
        CsvType.START_LIST -> readStartList(csvReader)
    }
}
