package com.Valralio.valralio.Activities

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Enters the user for a reward once enough shares are counted; the reward screen that opens it
 * reads the entry back as "Redeemed".
 */
class EnterRaffle : AppCompatActivity() {

    companion object {
        // Set by the caller: true from RewardsFindYourBoo (the raffle), false from
        // RewardsFreeFaceMask (the face mask).
        var prize: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_raffle)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Enter))

        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.Enter).setOnClickListener {
            // The user ID is both key and value, so entering twice rewrites the same child instead
            // of adding a second entry.
            Firebase.database.reference.child("FirstSeason").child(if (prize) "Raffle" else "FaceMask")
                .child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)
            // The screen closes as soon as the write is issued, without waiting for it to finish.
            finish()
        }
    }
}
