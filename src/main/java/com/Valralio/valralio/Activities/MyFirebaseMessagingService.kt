/*
 * Stores the device's Firebase Cloud Messaging token under users/<uid>/Token in the Realtime
 * Database. This happens when the platform reports a new token and again whenever uploadToken is
 * called.
 */
package com.Valralio.valralio.Activities

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {
    var mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Fetched again so the check reflects who is signed in when the callback runs. With no
        // user signed in, the new token is not written anywhere.
        mAuth= FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            val db =
                Firebase.database.reference.child("users")
                    .child(mAuth.currentUser!!.uid)
            db.child("Token").setValue(token)
        }
    }
    
    /**
     * Asks for the current token and stores it; the callback dereferences currentUser with !!, so
     * call only while signed in. A failed request stores nothing.
     */
    fun uploadToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result
            
            val db =
                Firebase.database.reference.child("users")
                    .child(mAuth.currentUser!!.uid)
            db.child("Token").setValue(token)
        }
    }
}
