/*
 * Room table row for one timer, with address, naming, timing and scan-record fields.
 */
package com.zalrivia.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 on insert lets Room generate the key.
 */
@Entity
data class BrowerTimer(@PrimaryKey(autoGenerate = true) var id: Long,
                       var address: String,
                       var serialNumber: String,
                       var preferredName: String,
                       var lastConnectTime: Long,
                       var lastSequenceNumber: Int,
                       var powerOnDateTimeMillis: Long,
                       var scanRecordType: Int,
                       var scanRecord: String)
