/*
 * Declares the Room database over seven entity tables at schema version 3, registering Converters
 * for column types and exposing two DAOs.
 */
package com.zalrivia.models

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [BrowerTimer::class, StartList::class, Racer::class, Session::class, SessionRacer::class, RunTime::class, RacerData::class], version = 3, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun startListDao(): StartListDao
    abstract fun sessionDao(): SessionDao
}
