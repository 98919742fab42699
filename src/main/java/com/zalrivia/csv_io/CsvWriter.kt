/*
 * Writes CSV text to a Writer one field at a time, quoting a field when it contains a double
 * quote, the separator or the CRLF row break. Fields go into the current row through field calls,
 * and endRow closes the row. A header row fixes the field count that later rows must match until
 * clearHeader lifts the check. rawRow writes a line straight through, outside field counting.
 */
package com.zalrivia.csv_io

import java.io.IOException
import java.io.Writer

class CsvWriter (private val writer : Writer, @Suppress("MemberVisibilityCanBePrivate") val separator : String = ","){

    val newline = "\r\n"

    /**
     * Substrings whose presence makes escapeText wrap a field in quotes.
     */
    private val escapeQuotes = arrayOf<String>("\"", separator, newline)
    private var rowLength = 0
    /**
     * -1 means no header is set and rows may have any number of fields; otherwise it holds the
     * header's field count.
     */
    private var headerLength = -1

    fun headerRow(fields :Iterable<String>){
        for (field in fields){
            field(field)
        }
        endHeader()
    }
    fun headerRow(vararg fields :String){
        for (field in fields){
            field(field)
        }
        endHeader()
    }

    fun row(vararg fields : String){
        for (field in fields){
            field(field)
        }
        endRow()
    }

    fun row(fields : Iterable<String>){
        for (field in fields){
            field(field)
        }
        endRow()
    }

    fun rawRow(metaData : String){
        writer.append(metaData)
        writer.append(newline)
    }

    fun separatorMetaRow(){
        rawRow("sep=$separator")
    }

    /**
     * Non-string values are written as their toString text without escaping.
     */
    fun <T> field(field : T){
        field(field.toString(), true)
    }

    fun field(field : String){
        field(field, false)
    }

    fun field(){
        field("", true)
    }

    /**
     * A separator goes before every field except the first in a row. A second header may not be
     * longer than the first unless clearHeader runs first, because the old count is still enforced
     * while it is written.
     */
    fun field(field : String, dontEscape: Boolean){
        if (rowLength > 0) {
            writer.write(separator)
        }
        val fieldToWrite = if(!dontEscape) escapeText(field) else field
        writer.append(fieldToWrite)

        rowLength++
        if(headerLength != -1 && rowLength > headerLength){
            throw IOException("too many field. exceeded: $headerLength");
        }
    }

    /**
     * With a three-field header and one field written, two empty fields are added, giving "x,,".
     */
    fun fillAndEndRow(){
        while( rowLength < headerLength){
            field("", true)
        }
        endRow()
    }

    fun endRow(){
        if(headerLength != -1 && rowLength != headerLength){
            throw IOException("invalid number of fields. actual: $rowLength expected: $headerLength")
        }
        rowLength = 0
        writer.append(newline)
    }

    fun endHeader(){
        headerLength = rowLength
        endRow()
    }

    fun clearHeader(){
        headerLength = -1
    }


    /**
     * Inner quotes are doubled and the whole field is quoted, so 5" pipe becomes "5"" pipe".
     */
    fun escapeText(field : String) : String{
        for(escape in escapeQuotes){
            if(field.contains(escape)){
                return "\"${field.replace("\"", "\"\"")}\""
            }
        }
        return field
    }

}
