package com.zalrivia.start_lists

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalrivia.R
import com.zalrivia.adapters.StartListsAdapter

/**
 * Lists every start list, the default one first. A tap opens the list; Create opens
 * StartListDetailsActivity without an id, which makes a new list.
 */
class StartListsActivity : AppCompatActivity() {
    internal lateinit var lvStartLists: ListView
    internal lateinit var tvCreate: TextView

    /**
     * Filled only by refresh in onResume, which always follows onCreate, so the first load happens
     * there as well.
     */
    private val adapter = StartListsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_lists)

        title = "Start Lists"

        lvStartLists = findViewById<ListView>(R.id.lvStartLists)
        lvStartLists.adapter = adapter
        lvStartLists.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this@StartListsActivity, StartListDetailsActivity::class.java)
            intent.putExtra(StartListDetailsActivity.EXTRA_LIST_ID, adapter.getItem(position).id)
            startActivity(intent)
        }

        tvCreate = findViewById<TextView>(R.id.tvCreate)
        tvCreate.setOnClickListener {
            // Carries no EXTRA_LIST_ID on purpose; its absence is what makes the details screen
            // create a list.
            startActivity(Intent(this@StartListsActivity, StartListDetailsActivity::class.java))
        }
    }

    /**
     * Lists made, renamed or deleted in StartListDetailsActivity show when this screen comes back.
     */
    override fun onResume() {
        super.onResume()
        adapter.refresh()
    }
}
