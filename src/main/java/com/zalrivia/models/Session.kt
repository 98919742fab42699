/*
 * Room entity for a timing session in the sessions table, holding its descriptive fields and
 * times, the reporting timer's address and a startListId reference.
 */
package com.zalrivia.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on timerAddress plus sessionNumber makes a second insert with the same pair
 * fail under Room's default abort strategy.
 */
@Entity(
    tableName = "sessions",
    indices = [Index(value = ["sessionNumber"]), Index(value = ["timerAddress"]), Index(value = ["timerAddress", "sessionNumber"], unique = true)]

)
data class Session(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var sessionNumber: Int,
    var sessionName: String,
    var hillName: String,
    var snowType: Int,
    var weather: String,
    var event: String,
    var memLoc: Int,
    var startDateMilis: Long,
    var internalStartDateMilis: Long,
    var startTime: Long,
    var createdAt: Long,
    var timerAddress: String,
    var deleted: Boolean,
    var startListId: Long
)
