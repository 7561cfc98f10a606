/*
 * Shows the preferences list and sends each tapped row to the screen or action for its position.
 * EditPreferencesAdapter is given this activity as its OnSendAppSettingsClickListener and reports
 * the tapped position back. Rows 1–3 and 5 open editor screens, and row 4 confirms and then resets
 * passes and rebuilds the batch. onRestart redraws the list so values changed in those screens
 * show on return.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.util.Timer
import java.util.TimerTask

class EditPreferences : AppCompatActivity(), OnSendAppSettingsClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_settings)
        val main = MainActivity()
        main.buttonEffect(findViewById<Button>(R.id.Back_Button))
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter = EditPreferencesAdapter(this)
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).setHasFixedSize(true)
        findViewById<TextView>(R.id.Title).text = "Preferences"
        findViewById<Button>(R.id.Back_Button).setOnClickListener { finish() }
    }
    override fun onRestart() {
        super.onRestart()
        // notifyDataSetChanged rebinds every row, because the screen just closed may have changed
        // any preference shown.
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter?.notifyDataSetChanged()
    }
    /**
     * Position 0 and any position above 5 match no branch and do nothing.
     */
    override fun onSendAppSettingsClickListener(position: Int) {
        when (position) {
            5 ->{
                // nextVisibility is a shared field on LocationActivity. It is set before
                // startActivity, so the value is in place before that screen is created.
                LocationActivity.nextVisibility = false
                startActivity(Intent(this, LocationActivity::class.java))
            }
            1 -> startActivity(Intent(this, UpdatePreferenceAgeDistance::class.java))
            2 -> startActivity(Intent(this, UpdatePreferenceEthnicity::class.java))
            3 -> startActivity(Intent(this, UpdatePreferenceGender::class.java))
            4 -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Are you sure?")
                dialogBuilder.setMessage("Review again")
                dialogBuilder.setIcon(R.drawable.konjologo)
                // Shows the spinner and wait text, then removes "User Passes" from the user's
                // node. userBatchKeys is cleared before GeofireUpdateBatch.updateBatch runs, and
                // the list is redrawn right away.
                dialogBuilder.setPositiveButton("Yes") { dialog, _ ->
                    findViewById<CircularProgressIndicator>(R.id.SettingsProgressBar).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.PleaseWaitText).visibility = View.VISIBLE
                    ValralioConfiguration().userReference.child("User Passes").removeValue()
                    userBatchKeys.clear()
                    GeofireUpdateBatch.instance.updateBatch()
                    findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter?.notifyDataSetChanged()
                    // The spinner hides after a fixed 2000 ms, whether or not updateBatch has
                    // finished. TimerTask runs off the main thread, so the view change is posted
                    // with runOnUiThread. The timer is cancelled from its one task, so its thread ends.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread {
                                hideLoading()
                            }
                        }
                    }, 2000)
                    dialog.dismiss()
                }
                dialogBuilder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
                val alertDialog = dialogBuilder.create()
                alertDialog.show()
            }
        }
    }
    /**
     * Undoes the two visibility changes made when Yes is confirmed. It touches views, so it must
     * run on the main thread, which is why the timer posts it through runOnUiThread.
     */
    fun hideLoading(){
        findViewById<TextView>(R.id.PleaseWaitText).visibility = View.GONE
        findViewById<CircularProgressIndicator>(R.id.SettingsProgressBar).visibility = View.GONE
    }
}
