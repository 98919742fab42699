/*
 * Screen that imports a CSV opened through an Intent. It runs an ImportTask on the intent's data
 * URI off the main thread, then opens the screen that matches the kind of data imported or shows
 * an error dialog. The callback runs on the main thread after the task ends, and a failure is
 * detected through the task's exception field rather than through a null result. Closing the error
 * dialog finishes the activity.
 */
package com.zalrivia.csv_io

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import com.zalrivia.R
import com.zalrivia.athlete_list.BrowerActivity
import com.zalrivia.start_lists.StartListDetailsActivity

class DataImportActivity : Activity() {
    lateinit var importTask :ImportTask;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.import_activity)

        val intent = intent
        if(intent == null){
            Log.e("DEBUG", "intent null");

            showError("Failed to import data")
            return
        }

        // A session result opens the browser screen with a marker action. A start list result
        // opens its details with the list id and an import flag. Any other result, including null
        // with no exception, just finishes.
        importTask = ImportTask(fun (task : ImportTask, result : CsvReadResult?){
            if (task.exception != null) {
                showError("Failed to import CSV. ${task.exception}")
            }
            else {
                when (result) {
                    is SessionReadResult -> {
                        val intent = Intent(this, BrowerActivity::class.java)
                        intent.action = "Show Imported Session"
                        startActivity(intent)
                    }
                    is StartListReadResult -> {
                        val intent = Intent(this, StartListDetailsActivity::class.java)
                        intent.putExtra(StartListDetailsActivity.EXTRA_LIST_ID, result.startList.id)
                        intent.putExtra(StartListDetailsActivity.EXTRA_IS_IMPORT, true)
                        startActivity(intent)
                    }
                    else -> {}
                }
                finish()
            }
        })

        // The thread pool executor runs the task alongside other AsyncTasks instead of on the
        // default serial queue.
        importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair(this, intent.data!!))
    }

    protected fun showError(error :String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.import_failed_title)
        builder.setMessage(error)
        builder.setOnDismissListener { finish() }
        builder.show()
    }
}
