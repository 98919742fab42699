/*
 * Room row for one racer, tied to its start list by startListId, with a deleted flag.
 */
package com.zalrivia.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Racer(@PrimaryKey(autoGenerate = true) var id: Long, var name: String,
                 var bibNumber: Long, var birthYear: Long, var gender: Int,
                 val startListId: Long, var deleted: Boolean)
