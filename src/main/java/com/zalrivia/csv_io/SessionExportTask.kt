/*
 * Writes a session's results as CSV to a file in the app cache directory on a background thread.
 * It passes a content URI for that file, from the FileProvider authority com.zalrivia.provider, to
 * the callback on the main thread. The file name joins the team name, or no_team when there is no
 * start list, with the session number. Any failure is printed and reported as a null URI.
 */
package com.zalrivia.csv_io

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import com.zalrivia.common.database.RacerData
import com.zalrivia.common.database.Session
import java.io.File
import java.io.FileWriter
import java.io.IOException

class SessionExportTask(val callback : (Uri?) -> Unit, val sortType: RacerData.SortType) : AsyncTask<Pair<Context, Session>, Void, Uri?>(){

    override fun doInBackground(vararg params: Pair<Context, Session>): Uri? {
        val context = params[0].first
        val session= params[0].second
        try {
            // Path separators in the team name are replaced, so the file stays in the cache directory.
            val exportFile = fileInDirectory(context.cacheDir, "${session.startList?.teamName ?: "no_team"}_${session.sessionNumber}_results.csv".replace(File.separatorChar, '_'))
            val fileWriter = FileWriter(exportFile)

            // use closes the writer even when writeSession throws.
            fileWriter.use {
                writeSession(session, sortType, fileWriter)
            }

            return FileProvider.getUriForFile(context, "com.zalrivia.provider", exportFile)
        }
        catch (e : Exception){
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(uri: Uri?) {
        callback(uri)
    }

    /**
     * Canonical paths resolve .. segments, so a name escaping the directory throws. The appended
     * separator stops a sibling directory with the same prefix from passing.
     */
    private fun fileInDirectory(directory: File, name: String): File {
        val file = File(directory, name)
        val directoryPath = directory.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(directoryPath)) {
            throw IOException("Invalid export file name: $name")
        }
        return file
    }
}
