/*
 * Runs a share-to-unlock reward screen tied to the user's FirstSeason share counter in Firebase,
 * with a threshold of 6. A lasting listener on the user node keeps the Shares label and the raffle
 * state current on every change, so addShare only has to write. Once the count passes 6, the
 * button switches to entering the raffle, unless the user's ID is already under the global
 * FirstSeason/FaceMask node. The companion Share flag picks the button's action. The listener is
 * removed in onDestroy.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class RewardsFreeFaceMask: AppCompatActivity() {
    /**
     * On return, the activity finishes and relaunches itself with its own intent and no animation,
     * so onCreate registers a fresh listener.
     */
    override fun onRestart() {
        super.onRestart()
        finish()
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * True opens the share chooser and false opens EnterRaffle. Kept in the companion, the
         * value carries over into later instances.
         */
        var Share = true
    }

    /** The user's node and its lasting listener, removed in onDestroy. */
    private val userReference = ValralioConfiguration().userReference
    /**
     * Set in onCreate from the value addValueEventListener returns, which is the listener object
     * passed in, so onDestroy can remove that same listener.
     */
    private lateinit var userListener: ValueEventListener

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rewardfreemask)

        MainActivity().buttonEffect(findViewById(R.id.Back))
        MainActivity().buttonEffect(findViewById(R.id.ShareButton))

        findViewById<TextView>(R.id.Status).text =
            "Status: Not Complete Share Valralio ${String(Character.toChars(0x1F90E))}"

        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        val firstSeasonReference = Firebase.database.reference.child("FirstSeason")

        // This listener fires once now and again after every change to the user node, including
        // the writes from addShare, so the labels follow each share.
        userListener = userReference.addValueEventListener(
            object : ValueEventListener {
                override fun onDataChange(ds: DataSnapshot) {
                    val counter = ds.child("FirstSeason").value as? Long

                    // Writing 0 changes the node, so this listener fires again and then shows
                    // "Total Shares: 0".
                    if (counter == null) ValralioConfiguration().userReference.child("FirstSeason")
                        .setValue(0)
                    else {
                        // Raffle mode starts at 7 shares. Share is cleared before the lookup below
                        // returns.
                        if(counter > 6) {
                            Share = false

                            firstSeasonReference.addListenerForSingleValueEvent(
                                object : ValueEventListener {
                                    override fun onDataChange(ds: DataSnapshot) {
                                        // If the user's ID is already under FaceMask, the button
                                        // goes back to sharing with a redeemed status. Otherwise
                                        // the button reads Enter and the status is blanked.
                                        if(ds.child("FaceMask")
                                                .hasChild(ValralioConfiguration().userID)) {
                                            Share = true
                                            findViewById<Button>(R.id.ShareButton).text = "Share"
                                            findViewById<TextView>(R.id.Status).text =
                                                "Status: Raffle Redeemed ${String(Character.toChars(0x1F90E))}"
                                        } else {
                                            findViewById<Button>(R.id.ShareButton).text = "Enter"
                                            findViewById<TextView>(R.id.Status).text = ""
                                        }
                                    }

                                    override fun onCancelled(ds: DatabaseError) {}
                                })
                        }

                        // Shows the stored value itself, because this listener sees the count
                        // after addShare's write lands.
                        findViewById<TextView>(R.id.Shares).text =
                            "Total Shares: $counter"
                    }
                }

                // On failure, the labels keep whatever they last showed.
                override fun onCancelled(ds: DatabaseError) {}
            })

        findViewById<Button>(R.id.ShareButton).setOnClickListener {
            if(Share) {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(
                    Intent.EXTRA_TEXT,
                    "Valralio is an online dating app designed for Ethiopian and Eritreans who are looking to meet singles. \nhttps://lovematch.example/"
                )
                share.type = "text/plain"
                // One share screen: the chooser, whose result counts the share.
                @Suppress("Deprecation")
                startActivityForResult(Intent.createChooser(share, "Share To:"), 1)
            } else {
                // Here prize is false, unlike the raffle screen, which sets it to true.
                EnterRaffle.prize = false
                this.startActivity(Intent(this, EnterRaffle::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops updates after the screen is gone; the one-shot reads in addShare need no removal.
        userReference.removeEventListener(userListener)
    }

    @Deprecated("Use Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the request code is checked, so any chooser result counts as a share.
        if (requestCode == 1) addShare()
    }

    /**
     * Raises the stored counter by one, or sets it to 1 if it is missing; the lasting listener
     * then redraws the labels. For example, a stored 6 is written as 7, and the listener sees 7 >
     * 6 and starts the raffle check.
     */
    private fun addShare() {
        val navigate = Intent(this, MatchingView::class.java)

        // Read once: a lasting listener would fire again on its own write and keep counting
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(ds: DataSnapshot) {
                    val counter = ds.child("FirstSeason").value as? Long

                    if(counter == null) ValralioConfiguration().userReference.child("FirstSeason").setValue(1)
                    else {
                        ValralioConfiguration().userReference.child("FirstSeason")
                            .setValue(counter + 1)

                        // The second share unlocks a free Valralio
                        if (counter.toInt() + 1 == 2) {
                            // This runs only on the step from 1 to 2. It sets the flag and then
                            // opens MatchingView on top of this screen.
                            ValralioConfiguration().userReference.child("Free Valralio")
                                .setValue(true)
                            startActivity(navigate)
                        }
                    }
                }

                override fun onCancelled(ds: DatabaseError) {}
            })
    }
}
