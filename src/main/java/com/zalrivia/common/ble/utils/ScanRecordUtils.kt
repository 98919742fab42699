/*
 * These helpers parse a BLE advertising record into a map from AD type to hex text, then build a
 * service UUID string from that map. parseScanRecord walks the length-type-data fields.
 * getServiceUUID prefers the 128-bit entry, then the 32-bit entry, then the 16-bit entry. join
 * cuts a string at the given ranges and puts a spacer between the pieces.
 */
package com.zalrivia.common.ble.utils

import kotlin.text.substring

val EBLE_16BitUUIDCom = 0x03
val EBLE_32BitUUIDCom = 0x05
val EBLE_128BitUUIDCom = 0x07

fun ByteArray.parseScanRecord(): Map<Int,String>{
    val res = HashMap<Int,String>()
    var offset = 0

    while(offset < this.size){
        // check for end of data
        val len = this[offset++].toInt() and 0xFF
        if (len == 0) break
        // the field (type and data) must lie within the record
        if (offset + len > this.size) break
        val valType = this[offset++].toInt()
        if (valType == 0) break
        // len counts the type byte plus the data. After this step offset sits just past the data,
        // so the slice takes the len-1 data bytes. For example, 03 03 0F 18 reads type 3 and data
        // 0F 18, and the reversed output is "180F".
        offset += len-1

        val bytes = this.slice(IntRange(offset-len+1, offset-1))
        if(bytes.isNotEmpty()) {
            val sb = StringBuilder(bytes.size * 2)
            bytes.reversed().forEach {
                sb.append(String.format("%02X", it))
            }
            // A later field with the same type overwrites an earlier one.
            res[valType] = sb.toString()
        }
    }

    return res
}

fun Map<Int,String>.getServiceUUID() : String {
    var res = ""
    if (this.containsKey(EBLE_128BitUUIDCom)) {
        res = this[EBLE_128BitUUIDCom] ?: ""
        if (res.length > 20) {
            // A 32-character hex string splits into groups of 8-4-4-4-12.
            res = res.join("-", 0..7, 8..11, 12..15, 16..19, 20..res.length-1)
        }
    }
    else if (this.containsKey(EBLE_32BitUUIDCom)) {
        // The 32-bit value is followed by the Bluetooth base UUID suffix.
        res = "${this[EBLE_32BitUUIDCom]}-0000-1000-8000-00805f9b34fb"
    }
    else if(this.containsKey(EBLE_16BitUUIDCom)){
        res = this[EBLE_16BitUUIDCom].toString()
    }
    return res
}

fun String.join(spacer:String, vararg ranges:IntRange) : String{
    var res = ""

    if (ranges.isEmpty()) return this

    ranges.forEach {
        // A spacer goes before each range except any range equal to the first one.
        if(it != ranges.first()) res += spacer
        res += this.substring(it)
    }
    return res
}
