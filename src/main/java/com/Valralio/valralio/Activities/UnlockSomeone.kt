/*
 * Shows the profile of a user who liked the current user and lets the current user close the
 * screen, drop the like, or unlock a match with them. The target is the shared `unlockuser` value,
 * which must be set before this activity is created because `profileReference` is built from it at
 * construction. The purchase button reads the remote "Unlock" flag. If that flag or `subscription`
 * is true, it calls `freeUnlock`; otherwise it opens `Premium`. `freeUnlock` writes a chat room
 * and mutual match entries for both users, clears their likes and sends a push to the other user.
 * A completed purchase also reaches `freeUnlock`, through `onProductPurchased`.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.UUID

class UnlockSomeone : AppCompatActivity(), BillingProcessor.IBillingHandler {
    companion object{
        var unlockuser = ""
    }
    /**
     * Fixed when the instance is constructed, so changing `unlockuser` afterwards does not move
     * this reference, while other uses of `unlockuser` would see the new value.
     */
    private val profileReference = ValralioConfiguration().profileReference(unlockuser)
    private val chatRoomReference = Firebase.database.reference.child("Chat Room")
    private lateinit var bp: BillingProcessor
    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor gets the first chance at every activity result; only results it
        // does not handle go to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unlock_someone)
        val cancelButton = findViewById<Button>(R.id.CancelUnlock)
        val mainClass = MainActivity()
        mainClass.buttonEffect(cancelButton)
        val unlockButton = findViewById<Button>(R.id.PurchaseUnlock)
        MainActivity().buttonEffect(unlockButton)
        val deleteButton = findViewById<Button>(R.id.RemoveUnlock)
        MainActivity().buttonEffect(deleteButton)
        findViewById<Button>(R.id.CancelUnlock).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.RemoveUnlock).setOnClickListener {
            // Removes only the current user's own "Personally Liked" entry for the target; the
            // target's records are left as they are.
            ValralioConfiguration().userReference.child("Personally Liked").child(unlockuser).removeValue()
            finish()
        }
        findViewById<Button>(R.id.PurchaseUnlock).setOnClickListener {
            val unlockReference = Firebase.database.reference.child("Unlock")
            unlockReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Unlocking is free while the "Unlock" flag is set or the user is subscribed
                    val unlockStatus = snapshot.value as Boolean
                    if (unlockStatus || subscription) {
                        // An existing match closes the screen without writing anything.
                        // `freeUnlock` repeats this check itself, so it can also be called
                        // directly from the purchase callback.
                        ValralioConfiguration().matched(unlockuser) { matchCheck ->
                            if (matchCheck) {
                                finish()
                            } else {
                                freeUnlock()
                            }
                        }
                    }else{
                        val premium = Intent(applicationContext,Premium::class.java)
                        startActivity(premium)
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
        bp = BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this)
        profileReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val master = ValralioConfiguration()
                // If any of name, DOB or gender is missing or not a string, the callback returns
                // and the text view keeps its layout text.
                val firstName = snapshot.child("User First Name").value as? String ?: return
                val getAge = snapshot.child("DOB").value as? String ?: return
                val userGender = snapshot.child("Gender").value as? String ?: return
                val locationRef = snapshot.child("UserLocation")
                val liked = "🤎 $firstName has liked you 🤎"
                val getAges = "🎂 Age: ${master.age(getAge)} 🎂"
                val userGenders = "✨ Gender: $userGender ✨"
                val getLocation = "📍 Location: 📍"
                if (locationRef.exists()){
                    val getLatitude = locationRef.child("Latitude").value.toString().toDouble()
                    val getLongitude = locationRef.child("Longitude").value.toString().toDouble()
                    val newLocation = master.location(this@UnlockSomeone,getLatitude,getLongitude)
                    val fullLocation = "📍 Location: $newLocation 📍"
                    findViewById<TextView>(R.id.PurchaseUserText).text = liked + " \n" + userGenders + " \n" + getAges + " \n" + fullLocation
                } else {
                    // With no "UserLocation" node, the location line keeps its label but shows no
                    // place.
                    findViewById<TextView>(R.id.PurchaseUserText).text = liked + " \n" + userGenders + " \n" + getAges + " \n" + getLocation
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun freeUnlock(){
        ValralioConfiguration().matched(unlockuser) {
            // A false `it` means the two users are not matched yet. Only then are a room and
            // matches created, so a repeated call does not open a second room.
            if (!it) {
                val chatRoomKey = UUID.randomUUID().toString()
                val secondsSinceEpoch = System.currentTimeMillis() / 1000
                val timeStamp =
                    secondsSinceEpoch + .01
                val chatRoomValue = mapOf("User1" to ValralioConfiguration().userID,
                    "User2" to unlockuser,
                    "Timestamp" to timeStamp, "Valralio" to true
                )
                val currentUserChatRoom = mapOf("Matched With"
                    to unlockuser, "Chat Room ID" to chatRoomKey, "Timestamp" to timeStamp)
                val otherUserChatRoom = mapOf("Matched With"
                    to ValralioConfiguration().userID, "Chat Room ID" to chatRoomKey, "Timestamp" to timeStamp)
                // The same `chatRoomKey` is written under the global "Chat Room" node and under
                // each user's "Chat Rooms". Each user's entry names the other user in "Matched
                // With".
                chatRoomReference.child(chatRoomKey).setValue(chatRoomValue)
                ValralioConfiguration().userReference.child("Chat Rooms").child(chatRoomKey).setValue(currentUserChatRoom)
                ValralioConfiguration().userReference.child("Matches").child(unlockuser).setValue(unlockuser)
                ValralioConfiguration().userReference.child("Personally Liked").child(unlockuser).removeValue()
                ValralioConfiguration().userReference.child("User Likes").child(unlockuser).removeValue()
                profileReference.child("Chat Rooms").child(chatRoomKey).setValue(otherUserChatRoom)
                profileReference.child("Matches").child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)
                profileReference.child("Personally Liked").child(ValralioConfiguration().userID).removeValue()
                profileReference.child("User Likes").child(ValralioConfiguration().userID).removeValue()
                userBatchKeys.remove(unlockuser)
                // The push needs two reads: the target's "Token", then the current user's first
                // name. If either is missing, no notification is sent, but the database writes
                // above still stand.
                profileReference.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.hasChild("Token")) {
                            val userListener = object : ValueEventListener {
                                override fun onDataChange(userSnapshot: DataSnapshot) {
                                    val otherUserToken = snapshot.child("Token").value as? String ?: return
                                    val userName = userSnapshot.child("User First Name").value as? String ?: return
                                    val emoji = Character.toChars(0x1F609)
                                    val message = userName + " thinks you're Valralio! " + String(emoji) + " Say Hi!"
                                    val title = "Match!"
                                    FcmPush.instance.sendFCM(otherUserToken,title,message)
                                }
                                override fun onCancelled(error: DatabaseError) {}
                            }
                            ValralioConfiguration().userReference.addListenerForSingleValueEvent(userListener)
                        }
                    }
                    override fun onCancelled(error: DatabaseError) {}
                })
                MessagesView.successfulPurchase = true
                // `finish()` does not cancel the pending listener above, so the push can still be
                // sent after the screen closes.
                finish()
            } else {
                // Already matched: only the leftover like from the target is cleared.
                ValralioConfiguration().userReference.child("Personally Liked").child(unlockuser).removeValue()
                finish()
            }
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // A completed purchase takes the same path as a free unlock; `productId` and `details` are
        // not used.
        freeUnlock()
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // Every billing error shows the same message, in the layout with id `UnlockID`.
        ValralioConfiguration().snackBar("Payment Unsuccessful",findViewById<ConstraintLayout>(R.id.UnlockID))
    }

    override fun onBillingInitialized() {}
}
