package com.Valralio.valralio.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

/**
 * Opened for an account whose "Active" is not "true" (MainActivity) or for an age under 18
 * (DOB); it shows its message and nothing more.
 */
class Banned : AppCompatActivity() {

    /**
     * Nothing is read or written here; the layout alone carries the message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.banned)
    }
}
