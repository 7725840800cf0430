/*
 * Shows up to 200 log entries from DbHelper.getLogs in a list bound to LogAdapter. onCreate only
 * wires the views. onResume reloads the data, so entries added while this screen was hidden appear
 * when it comes back.
 */
package com.dorrato.ui

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrato.R
import com.dorrato.data.DbHelper
import com.dorrato.data.DrawLog

class LogActivity : AppCompatActivity() {
    private lateinit var db: DbHelper
    private lateinit var rv: RecyclerView
    private val logs = mutableListOf<DrawLog>()
    private lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        db = DbHelper(this)
        rv = findViewById(R.id.rvLogs)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = LogAdapter(logs)
        rv.adapter = adapter
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The list is cleared and refilled in place because LogAdapter holds this exact list.
        // Assigning a new list would leave the adapter showing the old one.
        logs.clear()
        logs.addAll(db.getLogs(200))
        adapter.notifyDataSetChanged()
    }
}
