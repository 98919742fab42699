/*
 * Room entity for a named start list owned by a team.
 */
package com.zalrivia.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A repeated name and teamName pair is rejected on insert.
 */
@Entity(
    tableName = "startlists",
    indices = [Index(value = ["name"]), Index(value = ["name", "teamName"],unique = true)]
)
data class StartList (
    @PrimaryKey(autoGenerate = true) var id: Long,
    var name: String,
    var teamName: String
    )
