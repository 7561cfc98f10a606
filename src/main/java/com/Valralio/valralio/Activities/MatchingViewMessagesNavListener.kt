/*
 * Sets MessagesView.hideImage to whether the observed node exists, then starts the prepared
 * messagesNav intent, so the flag is in place before MessagesView opens.
 */
package com.Valralio.valralio.Activities

import android.content.Intent

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewMessagesNavListener(private val matchingView: MatchingView, private val messagesNav: Intent) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        MessagesView.hideImage = snapshot.exists()
        matchingView.startActivity(messagesNav)
    }
    override fun onCancelled(error: DatabaseError) {

    }
}
