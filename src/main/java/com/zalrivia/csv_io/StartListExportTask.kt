/*
 * Writes a start list as CSV to a cache file named from its team and list names, on a background
 * thread. The callback gets a FileProvider content URI for that file on the main thread, or null
 * after any failure, which is printed.
 */
package com.zalrivia.csv_io

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import com.zalrivia.common.database.StartList
import java.io.File
import java.io.FileWriter
import java.io.IOException

class StartListExportTask (val callback : (Uri?) -> Unit) : AsyncTask<Pair<Context, StartList>, Void, Uri?>(){

    override fun doInBackground(vararg params: Pair<Context, StartList>): Uri? {
        val context = params[0].first
        val startList= params[0].second
        try {
            // Path separators in the names are replaced, so the file stays in the cache directory.
            val exportFile = fileInDirectory(context.cacheDir, "${startList.teamName}_${startList.startListName}_startlist.csv".replace(File.separatorChar, '_'))
            val fileWriter = FileWriter(exportFile)

            // use closes the writer even if writeStartList throws.
            fileWriter.use {
                writeStartList(startList, fileWriter)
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
     * Canonical resolution makes any name that leaves the directory throw. The appended separator
     * blocks same-prefix sibling directories.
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
