package com.zalrivia.csv_io

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

/**
 * Reads separator-delimited rows, handling quoted fields with doubled-quote escapes; lines end in
 * LF or CRLF.
 */
class CsvReader(reader: Reader, separator: Char = ',') {
    private val reader = BufferedReader(reader)
    private val quoteCode = '"'.code
    private val crCode = '\r'.code
    private val lfCode = '\n'.code

    private var sepCode = separator.code

    /**
     * optional, can be set to a list of headers
     * otherwise can be used to keep a copy of the first row
     */
    var headers: List<String>? = null

    /**
     * Keeps sepCode in step, since parsing compares read codes against sepCode.
     */
    var separator = separator
    set(x) {
        field = x
        sepCode = x.code
    }

    /**
     * check if line provided is a separator meta string
     * returns the separator used if found. Otherwise null
     */
    fun parseSeparatorMeta(line: String) : Char? {
        // Throws if the line is exactly "sep=" with no character after it.
        if (line.startsWith("sep=")) return line[4]
        return null
    }

    /**
     * read the next row's raw string
     */
    fun rawRow(): String {
        val sb = StringBuilder()
        var c: Int
        loop@ while(true) {
            c = reader.read()
            when(c) {
                // EOF or \r or \n
                -1, crCode, lfCode -> break@loop
                else -> sb.append(c.toChar())
            }
        }
        // '\r' must be followed by '\n'
        if (c == crCode) {
            // One char of lookahead; a lone CR is pushed back and rejected.
            reader.mark(1)
            if (reader.read() != lfCode) {
                reader.reset()
                throw IOException("CR without LF")
            }
        }
        return sb.toString()
    }

    /**
     * read the first row as headers
     * sets the `headers` var
     * also returns header values
     */
    fun headerRow(): List<String>? {
        val fields = row()
        if(fields != null) this.headers = fields
        return fields
    }

    /**
     * get next row as strings
     */
    fun row(): List<String>? {
        return parseFields(reader)
    }

    private enum class ReadState { FIELD, QUOTED, IDLE }

    /**
     * parse csv values from reader provided
     * returns list of values or null if none could be found
     */
    fun parseFields(reader: Reader): List<String>? {
        var fields: MutableList<String>? = null
        var state = ReadState.IDLE

        var sb = StringBuilder()

        var c: Int

        while(true) {
            // we remark so we can rewind if state allows
            reader.mark(1)
            c = reader.read()

            when(state) {
                // if state is IDLE then our string is empty. This means that our first
                // char tells us whether the string is quoted or not
                // if EOF then there are no more fields.
                // otherwise, state is hinted according to char
                ReadState.IDLE -> {
                    when(c) {
                        -1 -> return fields
                        quoteCode -> state = ReadState.QUOTED
                        else -> {
                            // Unquoted field, so the char belongs to the field and is reread in
                            // FIELD state.
                            reader.reset()
                            state = ReadState.FIELD
                        }
                    }
                }

                // expects data provided to be delimited by sepCode
                ReadState.FIELD -> {
                    when(c) {
                        // EOF
                        -1,
                        // separator found
                        sepCode,
                        // carriage return (end delimiter)
                        crCode,
                        // line feed (end delimiter)
                        lfCode -> {
                            // append our current string to return array
                            if (fields == null) fields = mutableListOf()
                            // EOF directly after a separator still adds a trailing empty field,
                            // e.g. "a," gives ["a", ""].
                            fields.add(sb.toString())

                            // setup for next field
                            sb = StringBuilder()

                            // we found a separator, normal field delimiter
                            // so we just reset state and continue the loop
                            if (c == sepCode) {
                                state = ReadState.IDLE
                                // Keeps the partial row and starts the next field in IDLE.
                                continue
                            }
                            // we found '\r', carriage return (windows eor)
                            if (c == crCode) {
                                // CR must be followed by LF; otherwise the row is rejected.
                                reader.mark(1)
                                if (reader.read() != lfCode) {
                                    reader.reset()
                                    throw IOException("CR without LF")
                                }
                                // next code will be consumed, otherwise '\n' (linux eor)
                            }

                            // error if wrong number of headers
                            headers?.apply {
                                if (fields.size != size)
                                    throw IOException("invalid number of rows. Expected ${size} got ${fields.size}")
                            }
                            // done
                            return fields
                        }

                        else -> sb.append(c.toChar())
                    }
                }

                // inside quotes every char is taken as is until a closing quote;
                // a doubled quote is an escaped quote
                ReadState.QUOTED -> {
                    when (c) {
                        // EOF inside a quoted field
                        -1 -> throw IOException("reader ended unexpectedly")

                        // possible quote end or escape
                        quoteCode -> {
                            // Looks one char ahead to tell an escaped quote from the closing
                            // quote.
                            reader.mark(1)
                            when(reader.read()) {
                                // our quote is followed by an appended quote,
                                // this means that we found an escaped quote
                                // acceptable as quoted field
                                quoteCode -> sb.append(c.toChar())

                                // this quote chars is actually the end of our field
                                else -> {
                                    // rewind
                                    reader.reset()

                                    // the delimiter is read in FIELD state
                                    state = ReadState.FIELD
                                }
                            }
                        }

                        // add char to string, nothing to see here!
                        else -> sb.append(c.toChar())
                    }
                }
            }


        }
    }

    /**
     * parse a row into field vs value
     * throws if `fields` and `headers` differ in size
     * (String, String) == (Field, Value)
     */
    fun forEachField(fields: List<String>?, action: (String, String) -> Unit) {
        val headers = this.headers
        if(fields == null || headers == null) return
        if(fields.size != headers.size) throw Exception("fields do not match headers")
        for(i in 0 until headers.size)
            action(headers[i], fields[i])

    }
}
