package com.Valralio.valralio.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

/**
 * Opened by MainActivity when "Updates" flags the running version; it shows its message and
 * nothing more.
 */
class Update : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the layout is set; this screen reads nothing and starts nothing.
        setContentView(R.layout.update)
    }
}
