/*
 * Copies legacy SugarRecord rows into the Room AppDatabase, loading all timers, start lists and
 * sessions and importing each in turn. Start lists must go in before sessions, because
 * importSession finds its start list by name and team among rows already in Room.
 */
package com.zalrivia.models

import com.zalrivia.common.database.BrowerTimer as OldBrowerTimer
import com.zalrivia.common.database.Racer as OldRacer
import com.zalrivia.common.database.RacerData as OldRacerData
import com.zalrivia.common.database.Session as OldSession
import com.zalrivia.common.database.StartList as OldStartList
import com.orm.SugarRecord
import org.threeten.bp.Instant

fun importOld(db: AppDatabase) {
    val timers = SugarRecord.find(OldBrowerTimer::class.java, null)
    timers.forEach { importTimer(db, it) }

    val startLists = SugarRecord.find(OldStartList::class.java, null)
    startLists.forEach { importStartList(db, it) }

    val sessions = SugarRecord.find(OldSession::class.java, null)
    sessions.forEach { importSession(db, it) }
}

/**
 * Null serial number, preferred name and scan record become empty strings; the legacy lastMemLoc
 * is kept as lastSequenceNumber.
 */
fun importTimer(db: AppDatabase, old: OldBrowerTimer) {
    val new = BrowerTimer(0,
            old.address,
            old.serialNumber ?: "",
            old.preferredName ?: "",
            old.lastConnectTime,
            old.lastMemLoc,
            old.powerOnDateTimeMillis,
            old.scanRecordType,
            old.scanRecord ?: "")
    // Leaving id out of the column list lets SQLite assign the key; values follow the column
    // order.
    db.openHelper.writableDatabase.execSQL("INSERT INTO BrowerTimer (address, serialNumber, preferredName, lastConnectTime, lastSequenceNumber, powerOnDateTimeMillis, scanRecordType, scanRecord) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any>(new.address, new.serialNumber, new.preferredName, new.lastConnectTime, new.lastSequenceNumber, new.powerOnDateTimeMillis, new.scanRecordType, new.scanRecord))
}

fun importStartList(db: AppDatabase, old: OldStartList) {
    val startList = StartList(0,old.startListName, old.teamName)
    // Racers are matched on the legacy list id, not the new key.
    val oldRacers = SugarRecord.find(OldRacer::class.java, "START_LIST = ?", old.id.toString())
    val listIds = db.startListDao().insertAll(listOf(startList))
    val racers = ArrayList<Racer>()
    // listIds[0] is the key Room gave the one inserted list; every racer is linked to it.
    oldRacers.forEach { racers.add(Racer(0, it.name, it.bibNumber.toLong(), it.birthYear.toLong(), it.gender, listIds[0], it.deleted)) }
    db.startListDao().insertRacers(racers)
}

fun importSession(db: AppDatabase, old: OldSession) {
    val startListName = old.startList?.startListName
    val startListTeam = old.startList?.teamName
    // Instant.parse accepts only ISO-8601 instant text and throws otherwise, stopping the import.
    val createdAt = Instant.parse(old.createdAt)
    // The first Room list with equal name and team supplies startListId; with no match it is 0.
    val new = Session(0,
            old.sessionNumber,
            old.sessionName,
            old.hillName,
            old.snowType,
            old.weather,
            old.event,
            old.memLoc,
            old.startDateMillis,
            old.startDateMillis,
            old.startTime,
            createdAt.toEpochMilli(),
            old.timerAddress,
            old.deleted,
            db.startListDao().getStartLists().find { it.name == startListName && it.teamName == startListTeam }?.id ?: 0L)
    db.sessionDao().insertSessions(listOf(new))

    val oldRacerData = SugarRecord.find(OldRacerData::class.java, "TIMER_ADDRESS = ? and SESSION_NUMBER = ?", new.timerAddress, new.sessionNumber.toString())
    // Old racer data is read but not converted
    oldRacerData.map { }
}
