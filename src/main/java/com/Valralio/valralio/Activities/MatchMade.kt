/*
 * Shows the match screen for the profile whose id is in MatchProfileID. onCreate adds press
 * shading to both buttons, then reads that profile once to fill in the congratulations text and
 * the first available photo. It also wires one button to MessagesView and the other back to
 * MatchingView, each clearing the task.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class MatchMade : AppCompatActivity()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.matchmadeview)

        MainActivity().buttonEffect(findViewById(R.id.MessageMatch))
        MainActivity().buttonEffect(findViewById(R.id.KeepLiking))

        // NAME AND PICTURE

        profileReference.child(MatchProfileID).addListenerForSingleValueEvent(object : ValueEventListener
        {
            override fun onDataChange(snapshot: DataSnapshot)
            {
                // If the name is missing, toString yields the text "null", which then appears in
                // both labels.
                val username = snapshot.child("User First Name").value.toString()
                findViewById<TextView>(R.id.CongratsMessage).text = "Congrats!\nYou Matched with $username!"
                findViewById<Button>(R.id.MessageMatch).text = "Message $username"

                // Keys are tried in pictureArray order. The break stops at the first key present
                // under Photos, so only that photo is considered, and it is skipped when
                // isValidGlideContext returns false.
                for (key in ValralioConfiguration().pictureArray)
                {
                    if (snapshot.child("Photos").hasChild(key))
                    {
                        val url = snapshot.child("Photos").child(key).child("URL").value.toString()

                        if (isValidGlideContext(this@MatchMade)) {
                            Glide.with(this@MatchMade)
                                .load(url)
                                .circleCrop()
                                .into(findViewById<ImageView>(R.id.MatchProfilePicture))
                        }
                    break
                    }
                }
            }
            // A failed read leaves the labels and picture as the layout set them.
            override fun onCancelled(error: DatabaseError) {}
        })

        // BUTTON CONNECTIONS

        findViewById<Button>(R.id.MessageMatch).setOnClickListener {
            val messageIntent = Intent(this, MessagesView::class.java)
            messageIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(messageIntent)
            overridePendingTransition(0,0)
        }

        findViewById<Button>(R.id.KeepLiking).setOnClickListener {
            val matchingViewIntent = Intent(this, MatchingView::class.java)
            matchingViewIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            this.startActivity(matchingViewIntent)
            overridePendingTransition(0,0)
        }
    }

    companion object
    {
        // Must be set by the caller before this activity starts; onCreate appends it to
        // profileReference.
        var MatchProfileID = ""
        // Built once, when the companion is first initialized, from the MatchProfileID held at
        // that moment. Later changes to MatchProfileID do not rebuild it.
        val profileReference = Firebase.database.reference.child("users").child(MatchProfileID)
    }
}
