/*
 * Acts as the launch screen that decides where the app goes. onCreate prepares Firebase Auth and
 * App Check. onStart then runs a chain of single-value Realtime Database reads, each started from
 * the previous one's callback, so the checks happen in a fixed order: update, maintenance,
 * sign-in, account status, photo verification, location and profile text. Every outcome launches
 * one target activity with CLEAR_TASK and NEW_TASK and no transition animation, so this screen is
 * not left in the back stack. Any cancelled read in the chain sends the user to CheckConnection,
 * and a separate subscription-price read runs alongside the chain.
 */
package com.Valralio.valralio.Activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so it is set before the onStart callbacks read currentUser from it.
     */
    lateinit var mAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashscreen)

        mAuth = FirebaseAuth.getInstance()
        // Makes Auth use the device locale for its user-facing messages.
        mAuth.useAppLanguage()

        // The App Check provider is installed in onCreate, before onStart issues any database
        // read.
        FirebaseAppCheck.getInstance()
            .installAppCheckProviderFactory(SafetyNetAppCheckProviderFactory.getInstance())

    }

    /**
     * Runs every time the activity becomes visible, so returning to it repeats the whole chain of
     * reads and the navigation it ends in.
     */
    override fun onStart() {
        super.onStart()
        setContentView(R.layout.splashscreen)
        val context: Context = this@MainActivity
        // The intents are built up front and shared by whichever callback fires; their flags are
        // set just before each launch.
        val intentMaintenance = Intent(context, Maintenance::class.java)
        val intentUpdate = Intent(context, Update::class.java)
        val intentLogin = Intent(context, LoginPage::class.java)
        val intentConnection = Intent(context, CheckConnection::class.java)

        // The node must hold a Boolean. The callback casts with as, so a missing node (null) or a
        // value of another type throws.
        val isMaintenanceReference = Firebase.database.reference.child("Maintenance Android")
        // The update flag is looked up under Updates by the version string from
        // ValralioConfiguration, and it must also be a Boolean.
        val isUpdateAvailableReference =
            Firebase.database.reference.child("Updates").child(ValralioConfiguration().updateVersion)

        val subscriptionReference = Firebase.database.reference.child("subscription")

        // This read is not part of the routing chain, so its result may land before or after
        // navigation. Monthly must be a String, or the cast throws.
        subscriptionReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                subscriptionPrice = snapshot.child("Monthly").value as String
            }

            // A failed subscription read is ignored and leaves subscriptionPrice unchanged, unlike
            // the routing reads below.
            override fun onCancelled(error: DatabaseError) {}
        })

        // First link of the chain: the maintenance flag is kept in value for the decision made two
        // reads later.
        isMaintenanceReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val value = snapshot.value as Boolean
                // The same node is read again. This snapshot is unused; the read only delays the
                // update check until it returns.
                isMaintenanceReference.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        isUpdateAvailableReference.addListenerForSingleValueEvent(object :
                            ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                val isUpdateAvailable = snapshot.value as Boolean
                                // The update check comes first, so when both flags are true the
                                // user sees Update, not Maintenance. The signed-in state matters
                                // only when both flags are false.
                                if (isUpdateAvailable) {
                                    intentUpdate.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intentUpdate)
                                    overridePendingTransition(0, 0)
                                } else if (value) {
                                    intentMaintenance.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intentMaintenance)
                                    overridePendingTransition(0, 0)
                                } else if (mAuth.currentUser == null) {
                                    intentLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intentLogin)
                                    overridePendingTransition(0, 0)
                                } else {
                                    val profileReference = Firebase.database.reference.child("users")
                                    val userReference = profileReference.child(mAuth.currentUser?.uid.toString())
                                    userReference.addListenerForSingleValueEvent(object :ValueEventListener{
                                        override fun onDataChange(snapshot: DataSnapshot) {
                                            // A profile without Active is treated like a missing
                                            // account and goes to LoginPage. When Active exists,
                                            // Incognito is also cast to String, so it must be
                                            // present too.
                                            if (snapshot.hasChild("Active")) {
                                                val incognito = snapshot.child("Incognito").value as String
                                                val isActive = snapshot.child("Active").value as String
                                                // Active is a string, not a Boolean. Only the exact
                                                // text "true" lets the user through; "True" or any
                                                // other value leads to Banned.
                                                if (isActive != "true") {
                                                    navigateBanned()
                                                } else {
                                                    // Without VerifyImage the user must complete photo
                                                    // verification before any location or profile
                                                    // checks.
                                                    if (snapshot.hasChild("VerifyImage")) {
                                                        // as? turns a missing or non-string BatchID into
                                                        // null, which takes the incognito branch below
                                                        // instead of a location lookup.
                                                        val batchID = snapshot.child("BatchID").value as? String
                                                        val locationRef = Firebase.database.reference.child("location")

                                                        if (batchID != null) {
                                                            locationRef.child(batchID)
                                                                .addListenerForSingleValueEvent(object :
                                                                    ValueEventListener {
                                                                    override fun onDataChange(locationsnapshot: DataSnapshot) {
                                                                        // Bio and Interests come from the outer profile
                                                                        // snapshot, not from the location snapshot.
                                                                        val userBio = snapshot.child("Bio").value as? String
                                                                        val interests = snapshot.child("Interests").value as? String
                                                                        // For example, a missing location entry sends
                                                                        // Incognito "True" to MatchingView and any other
                                                                        // value to LocationActivity. An existing entry with
                                                                        // Bio "Hi" and Interests "Music" goes to
                                                                        // MatchingView, while a blank or missing Bio sends
                                                                        // the user to AboutMeInterests.
                                                                        if (!locationsnapshot.exists()) {
                                                                            if (incognito == "True") {
                                                                                navigateMain()
                                                                            } else {
                                                                                navigateLocation()
                                                                            }
                                                                        } else if (userBio != null && interests != null && !userBio.isBlank() && !interests.isBlank()) {
                                                                            navigateMain()
                                                                        } else {
                                                                            navigateBioInterest()
                                                                        }
                                                                    }

                                                                    // A failed read sends the user to the
                                                                    // connection-check screen.
                                                                    override fun onCancelled(error: DatabaseError) {
                                                                        intentConnection.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                                                        startActivity(intentConnection)
                                                                        overridePendingTransition(0, 0)
                                                                    }
                                                                })
                                                        } else {
                                                            // Same incognito rule as for a missing location
                                                            // entry: only the exact string "True" skips the
                                                            // location screen.
                                                            if (incognito == "True") {
                                                                navigateMain()
                                                            } else {
                                                                navigateLocation()
                                                            }
                                                        }
                                                    } else {
                                                        navigateVerification()
                                                    }
                                                }
                                            } else {
                                                intentLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intentLogin)
                                                overridePendingTransition(0, 0)
                                            }
                                        }
                                        // A failed read sends the user to the connection-check
                                        // screen.
                                        override fun onCancelled(error: DatabaseError) {
                                            intentConnection.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intentConnection)
                                            overridePendingTransition(0, 0)
                                        }
                                    })
                                }
                            }

                            // Cancelled reads at every level of the chain end the same way, on the
                            // connection-check screen with the task cleared.
                            override fun onCancelled(error: DatabaseError) {
                                intentConnection.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intentConnection)
                                overridePendingTransition(0, 0)
                            }
                        })
                    }

                    override fun onCancelled(error: DatabaseError) {
                        intentConnection.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intentConnection)
                        overridePendingTransition(0, 0)
                    }
                })
            }

            override fun onCancelled(error: DatabaseError) {
                intentConnection.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intentConnection)
                overridePendingTransition(0, 0)
            }
        })

    }

    /**
     * The navigate helpers each launch one screen with CLEAR_TASK and NEW_TASK and no animation,
     * so the launch screen is removed from the task.
     */
    private fun navigateBanned() {
        val bannedIntent = Intent(this, Banned::class.java)
        bannedIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(bannedIntent)
        overridePendingTransition(0, 0)
    }
    private fun navigateVerification() {
        val intent = Intent(this, VerificationClass::class.java)
        // The companion flag is set before startActivity, so the value is already in place when
        // the new activity is created.
        VerificationClass.Next = true
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
    private fun navigateBioInterest() {
        val intent = Intent(this, AboutMeInterests::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
    private fun navigateMain() {
        val intent = Intent(this, MatchingView::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
    private fun navigateLocation() {
        val intent = Intent(this, LocationActivity::class.java)
        // Set before the launch, like VerificationClass.Next in navigateVerification.
        LocationActivity.nextVisibility = true
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
    /**
     * This darkens the button background while it is pressed and clears the darkening on release
     * or when the touch is cancelled.
     */
    fun buttonEffect(button: View) {
        // The view needs a non-null background, because it is dereferenced directly. Returning
        // false leaves the event unconsumed, so the view's click handling still runs.
        // ACTION_CANCEL is handled together with ACTION_UP, so the shade also clears when a press
        // is interrupted.
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.background.clearColorFilter()
                    v.invalidate()
                }
            }
            false
        }
    }
}
