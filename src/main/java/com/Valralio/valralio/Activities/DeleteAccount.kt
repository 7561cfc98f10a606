/*
 * Lets the user delete their account after choosing a reason, and falls back to removing the
 * user's data from the client if the server-side delete fails. Tapping Yes opens a menu of
 * reasons. Picking one records it in a questionnaire and calls accountDelete, which blocks touch
 * and calls the "deleteAccount" callable. On success the user is signed out and sent to the login
 * page. On failure the code deletes stored pictures and then runs a chain of single reads, each
 * starting the next, ending in deleteAccount.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import java.util.UUID

class DeleteAccount : AppCompatActivity() {
    private lateinit var functions: FirebaseFunctions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        functions = Firebase.functions
        setContentView(R.layout.delete_account)
        MainActivity().buttonEffect(findViewById<Button>(R.id.Yes))
        MainActivity().buttonEffect(findViewById<Button>(R.id.No))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        // Yes only opens the reason menu, anchored to the button; nothing is written or deleted
        // until a reason is picked.
        findViewById<Button>(R.id.Yes).setOnClickListener {
            val button: View = findViewById<Button>(R.id.Yes)
            showPopUp(this, button)
        }
        // Back and No both just close this screen without touching any data.
        findViewById<Button>(R.id.Back_Button).setOnClickListener{ finish() }
        findViewById<Button>(R.id.No).setOnClickListener{ finish() }
    }
    /**
     * Stores the reason under reason text, then user ID, then a new random UUID, so repeated
     * entries never overwrite each other. It then starts deletion right away without waiting for
     * the write. The reason text becomes a database key, so it may not contain '.', '$', '#', '[',
     * ']' or '/'.
     */
    private fun saveDeletion(deleteAccount: DeleteAccount, inputText: String) {
        val database = Firebase.database.reference.child("Deleted Account Questionnaire")
        val uniqueID = UUID.randomUUID().toString()
        // Integer division drops the milliseconds before 0.01 is added: 5,250 ms becomes 5, stored
        // as 5.01.
        val messageMap = mapOf(
            "time" to (System.currentTimeMillis() / 1000).toDouble() + 0.01,
            "uuid" to uniqueID
        )
        database.child(inputText).child(ValralioConfiguration().userID).child(uniqueID).setValue(messageMap)
        deleteAccount.accountDelete()
    }
    private fun showPopUp(deleteAccount: DeleteAccount, v: View){
        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.delete_menu)
        // Gravity.END lines the popup up with the end edge of the anchor button.
        popup.gravity = Gravity.END
        // Each of the four known item IDs maps to a fixed reason string. Any other ID records
        // nothing, but the listener still returns true, so the click counts as handled.
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.searching -> {
                    saveDeletion(deleteAccount, "No longer searching")
                }
                R.id.met -> {
                    saveDeletion(deleteAccount, "I met someone on Valralio")
                }
                R.id.problems -> {
                    saveDeletion(deleteAccount, "I have problems with the app")
                }
                R.id.other -> {
                    saveDeletion(deleteAccount, "Other")
                }
            }
           true
        }
        popup.show()
    }
    /**
     * Client-side cleanup runs as a chain: batch, likes, personally liked, matches, chat rooms,
     * then the account node. Each step starts the next only from onDataChange, so a cancelled read
     * stops the chain, the user record is never removed and deletionStopped hands the screen back.
     */
    fun deleteBatch(){
        ValralioConfiguration().userReference.child("BatchID").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or non-string BatchID skips the location removal, and the chain still
                // goes on to the likes.
                val batchID: String? = snapshot.value as? String
                if (batchID != null) {
                    val locationReference = Firebase.database.reference.child("location")
                    locationReference.child(batchID).removeValue()
                }
                deleteLikes()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }
        })
    }
    fun deleteLikes(){
        ValralioConfiguration().userReference.child("User Likes").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each child key is another user's ID. This user is removed from that user's
                // "Personally Liked" list, the mirror of this user's "User Likes" entry.
                snapshot.children.forEach{
                    val uniqueID = it.key ?: return
                    val userLikesReference = Firebase.database.reference.child("users").child(uniqueID)
                    userLikesReference.child("Personally Liked").child(ValralioConfiguration().userID).removeValue()
                }
                deletePersonallyLikes()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }

        })
    }
    fun deletePersonallyLikes(){
        ValralioConfiguration().userReference.child("Personally Liked").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // This is the reverse direction: for every user who liked this user, this user's
                // ID is removed from their "User Likes".
                snapshot.children
                    .forEach {
                        val uniqueID = it.key ?: return
                        val personallyLiked = Firebase.database.reference.child("users").child(uniqueID)
                        personallyLiked.child("User Likes").child(ValralioConfiguration().userID).removeValue()
                    }
                deleteMatches()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }

        })
    }
    fun deleteMatches(){
        ValralioConfiguration().userReference.child("Matches").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Matches are stored on both sides, so each partner's "Matches" entry for this
                // user is removed.
                snapshot.children.forEach{
                    val uniqueID = it.key ?: return
                    val matchesReference = Firebase.database.reference.child("users").child(uniqueID)
                    matchesReference.child("Matches").child(ValralioConfiguration().userID).removeValue()
                }
                deleteChatRoom()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }
        })
    }
    fun deleteChatRoom(){
        ValralioConfiguration().userReference.child("Chat Rooms").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each chat room child holds the partner's ID and the room ID. The partner's room
                // entry is removed, keyed by that room ID, and then the shared "Chat Room" node is
                // removed too.
                snapshot.children
                    .forEach{ it ->
                        val matchID = it.child("Matched With").value as? String ?: return
                        val chatRoomID = it.child("Chat Room ID").value as? String ?: return
                        val deleteReference = Firebase.database.reference.child("users").child(matchID)
                        deleteReference.child("Chat Rooms").child(it.child("Chat Room ID").value.toString()).removeValue()
                        val chatRoomReference = Firebase.database.reference.child("Chat Room").child(chatRoomID)
                        chatRoomReference.removeValue()
                    }
                deleteAccount()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }
        })
    }
    /**
     * This is the last step of the client-side chain. The user's own node is removed only here
     * because every earlier step reads children of it. The removal is not awaited before sign-out,
     * and the exit matches the callable's success path.
     */
    fun deleteAccount(){
        userBatchKeys.clear()
        ValralioConfiguration().userReference.removeValue()
        findViewById<CircularProgressIndicator>(R.id.progressBardelete).visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        FirebaseAuth.getInstance().signOut()
        val intent = Intent(this, LoginPage::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login page cannot come
        // back to a signed-out screen. NO_ANIMATION together with overridePendingTransition(0, 0)
        // suppresses the transition.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
    /**
     * Touch is blocked until the callable succeeds, the client-side chain reaches deleteAccount or
     * a read of that chain fails.
     */
    private fun accountDelete() {
        // The callable gets the current user's ID under the key "user_id".
        val dataToSave = hashMapOf(
            "user_id" to ValralioConfiguration().userID
        )
        findViewById<CircularProgressIndicator>(R.id.progressBardelete).visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so no second reason can be
        // picked while deletion runs.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // continueWith runs once the call finishes, and the success and failure listeners attach
        // to that finished task.
        functions.getHttpsCallable("deleteAccount")
                .call(dataToSave).continueWith { task ->
            task
                    .addOnSuccessListener {
                        // This is the same exit as deleteAccount, but it removes no database nodes
                        // from the client.
                        userBatchKeys.clear()
                        findViewById<CircularProgressIndicator>(R.id.progressBardelete).visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        FirebaseAuth.getInstance().signOut()
                        val intent = Intent(this, LoginPage::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                    .addOnFailureListener{
                        // If the cloud function fails, remove the user's data from the client step by step
                        deletePicture()
                    }
        }

    }
    /**
     * A cancelled read of the client-side chain: the spinner and the touch block go and the user is
     * told, so deleting can be tried again.
     */
    private fun deletionStopped() {
        findViewById<CircularProgressIndicator>(R.id.progressBardelete).visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        ValralioConfiguration().snackBar("Account not deleted. \nPlease try again later.", findViewById(R.id.Yes))
    }
    private fun deletePicture() {
        // Reads the whole user node once so that the photo names and the verification image name
        // come from a single snapshot.
        val userReference = ValralioConfiguration().userReference
        userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ValralioConfiguration().pictureArray.forEach {
                    // Slots in pictureArray with no stored name are skipped. Each named photo is
                    // deleted from storage at "<userID>/ProfileImages/<name>", and none of the
                    // deletes is awaited before deleteBatch starts.
                    val photoName = snapshot.child("Photos").child(it).child("Name").value as? String ?: return@forEach
                    val imageRef = Firebase.storage.reference.child(ValralioConfiguration().userID + "/ProfileImages/${photoName}")
                    imageRef.delete()
                }
                val verifyImageName = snapshot.child("VerifyImage").child("Name").value as? String
                if (verifyImageName != null) {
                    // VerificationClass uploads the picture under ProfileImages too.
                    val imageRef = Firebase.storage.reference.child(ValralioConfiguration().userID + "/ProfileImages/${verifyImageName}")
                    imageRef.delete()
                }
                deleteBatch()
            }
            override fun onCancelled(error: DatabaseError) { deletionStopped() }
        })
    }
}
