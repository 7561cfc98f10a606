/*
 * Shows the connection-failure screen and gives Retry a press effect. A tap starts MainActivity
 * again, so the start-up reads and routing run from scratch.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

/**
 * Opened by MainActivity when a start-up read fails; Retry runs the start-up routing again.
 */
class CheckConnection : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.check_connection)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Retry))

        findViewById<Button>(R.id.Retry).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // Clearing the task drops this screen and any other back-stack entry, so Back after a
            // retry cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }
}
