/*
 * Background task that parses a CSV from a content URI with readCsv, saves what it finds and hands
 * the result to a callback on the main thread. A session file is rejected when a session with the
 * same timer address and number already exists. Otherwise its start list, session, readings and
 * named racers are saved, and the timer record is created or refreshed. A start list file saves
 * the list and all its racers. Any exception is caught and stored in exception, and the callback
 * then gets null.
 */
package com.zalrivia.csv_io

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.zalrivia.common.database.BrowerTimer
import com.zalrivia.common.database.Session
import java.io.InputStream
import java.io.InputStreamReader

class ImportTask(val callback: (task : ImportTask, result : CsvReadResult?) -> Unit) : AsyncTask<Pair<Context, Uri>, Int, CsvReadResult?>()  {
    /**
     * Set only when doInBackground fails, and read by the callback before it looks at the result.
     */
    var exception: Exception? = null


    override fun doInBackground(vararg params: Pair<Context, Uri>?): CsvReadResult? {
        try {
            val context = params[0]!!.first
            val uri = params[0]!!.second
            val inputStream = context.contentResolver.openInputStream(uri)


            // If openInputStream returns null, this cast throws and the catch below records it.
            val readResult = readCsv(InputStreamReader(inputStream as InputStream))
            when(readResult){
                is SessionReadResult -> {
                    // save session
                    // make sure session does not exist yet
                    val session =
                        Session.getSessionForNumber(readResult.session.timerAddress, readResult.session.sessionNumber)
                    // This check runs before any save in this method, so a duplicate session
                    // writes nothing.
                    if (session != null) {
                        throw Exception("Session ${readResult.session.sessionNumber} already exists.")
                    }
                    // a start list named in the file is saved first, so the session can refer to it
                    readResult.session.startList?.save()
                    readResult.session.save()

                    // save read data
                    for (data in readResult.data) {
                        data.save()
                    }

                    // its named racers, one a bib, are saved in it and the runs linked to them
                    if (readResult.session.startList != null) {
                        // For bibs 4 (named), 4 (named) and 7 (no name), only the first 4 is
                        // saved.
                        for (racer in readResult.racers.filter { !it.name.isNullOrEmpty() }.distinctBy { it.bibNumber }) {
                            racer.startList = readResult.session.startList
                            racer.save()
                        }
                        readResult.session.setStartList(readResult.session.startList)
                    }

                    // make sure timer is saved
                    var timer = BrowerTimer.getTimerForAddress(readResult.session.timerAddress)

                    // A timer address seen for the first time gets a new record.
                    if (timer == null) {
                        timer = BrowerTimer()
                        timer.address = readResult.session.timerAddress
                    }

                    // update time
                    timer.lastConnectTime = System.currentTimeMillis()
                    timer.save()
                }
                is StartListReadResult -> {
                    //save all the data
                    readResult.startList.save()
                    for(racer in readResult.racers){
                        racer.save()
                    }
                }
            }

            // Reached only when reading and every save succeeded.
            return readResult
        }
        catch (e: Exception) {
            e.printStackTrace()
            exception = e
        }
        return null
    }

    override fun onPostExecute(result: CsvReadResult?) {
        super.onPostExecute(result)

        callback(this, result)
    }
}
