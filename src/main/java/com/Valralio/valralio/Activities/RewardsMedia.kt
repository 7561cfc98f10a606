/*
 * Shows a rewards screen with four reward buttons. Two of them read a link once from the Firebase
 * Realtime Database and open it with an ACTION_VIEW intent, and the other two start other reward
 * activities. Each of the four also has a touch listener that styles its paired background view on
 * press and restores it on release. Those touch listeners return false, so the press styling runs
 * first and the click listener still gets the tap afterwards.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class RewardsMedia : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewards_media)
        MainActivity().buttonEffect(findViewById(R.id.Back_Button))

        findViewById<Button>(R.id.Back_Button).setOnClickListener { finish() }

        findViewById<Button>(R.id.IGButton).setOnClickListener {
            // Puts IGView back to the white drawable. The ACTION_UP branch below has already done
            // this before the click fires.
            findViewById<View>(R.id.IGView).setBackgroundResource(R.drawable.button_rounded_white)
            Firebase.database.reference.child("SocialMedia").run {
                // Reads the SocialMedia node once instead of subscribing, so each tap fetches the
                // current value. The node's own value, passed through toString(), is used as the
                // URL.
                this.addListenerForSingleValueEvent(object : ValueEventListener
                {
                    override fun onDataChange(snapshot: DataSnapshot)
                    {startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.value.toString())))}
                    // If the read is cancelled, nothing is opened.
                    override fun onCancelled(error: DatabaseError)
                    {}
                })
            }
        }

        findViewById<Button>(R.id.YoutubeButton).setOnClickListener {
            // The link comes from the Link child under FindYourBoo. Unlike the IG click, this
            // click does not reset YoutubeView, so only ACTION_UP restores it.
            Firebase.database.reference.child("FindYourBoo").child("Link").run {
                this.addListenerForSingleValueEvent(object : ValueEventListener
                {
                    override fun onDataChange(snapshot: DataSnapshot)
                    {startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(snapshot.value.toString())))}
                    override fun onCancelled(error: DatabaseError)
                    {}
                })
            }
        }

        findViewById<Button>(R.id.DatingRaffleButton).setOnClickListener {
            findViewById<View>(R.id.DatingRaffleView).setBackgroundResource(R.drawable.button_rounded_white)
            startActivity(Intent(this, RewardsFindYourBoo::class.java))
        }

        findViewById<Button>(R.id.ValralioButton).setOnClickListener {
            findViewById<View>(R.id.ValralioView).setBackgroundResource(R.drawable.button_rounded_white)
            startActivity(Intent(this, RewardsFreeFaceMask::class.java))
        }

        // ACTION_DOWN shows the gray drawable on IGView and applies a color filter in SRC_ATOP
        // mode, which tints only the pixels the button already draws. ACTION_UP reverses both
        // changes. Other actions, such as ACTION_MOVE, match no branch and change nothing.
        findViewById<Button>(R.id.IGButton).setOnTouchListener { v, event -> when (event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                findViewById<View>(R.id.IGView).setBackgroundResource(R.drawable.buttonroundedlightgray)
                v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                // invalidate() forces a redraw so the new filter shows at once.
                v.invalidate()
            }

            MotionEvent.ACTION_UP ->
            {
                findViewById<View>(R.id.IGView).setBackgroundResource(R.drawable.button_rounded_white)
                v.background.clearColorFilter()
                v.invalidate()
            }
        }
            // Returning false leaves the event unconsumed, which lets the click listener above
            // still run.
            false
        }

        // Same press styling as IG, applied to DatingRaffleView.
        findViewById<Button>(R.id.DatingRaffleButton).setOnTouchListener { v, event -> when (event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                findViewById<View>(R.id.DatingRaffleView).setBackgroundResource(R.drawable.buttonroundedlightgray)
                v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                v.invalidate()
            }

            MotionEvent.ACTION_UP ->
            {
                findViewById<View>(R.id.DatingRaffleView).setBackgroundResource(R.drawable.button_rounded_white)
                v.background.clearColorFilter()
                v.invalidate()
            }
        }
            false
        }

        // Same press styling, applied to ValralioView.
        findViewById<Button>(R.id.ValralioButton).setOnTouchListener { v, event -> when (event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                findViewById<View>(R.id.ValralioView).setBackgroundResource(R.drawable.buttonroundedlightgray)
                v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                v.invalidate()
            }

            MotionEvent.ACTION_UP ->
            {
                findViewById<View>(R.id.ValralioView).setBackgroundResource(R.drawable.button_rounded_white)
                v.background.clearColorFilter()
                v.invalidate()
            }
        }
            false
        }

        // Same press styling, applied to YoutubeView.
        findViewById<Button>(R.id.YoutubeButton).setOnTouchListener { v, event -> when (event.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                findViewById<View>(R.id.YoutubeView).setBackgroundResource(R.drawable.buttonroundedlightgray)
                v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                v.invalidate()
            }

            MotionEvent.ACTION_UP ->
            {
                findViewById<View>(R.id.YoutubeView).setBackgroundResource(R.drawable.button_rounded_white)
                v.background.clearColorFilter()
                v.invalidate()
            }
        }
            false
        }
    }
}
