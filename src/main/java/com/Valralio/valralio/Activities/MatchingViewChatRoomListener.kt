/*
 * Reacts to a change on whatever node it is attached to by ignoring that snapshot, reading the
 * current user's record once and passing it to MatchingViewValralioListener, which checks for a
 * match with objectProfileID.
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class MatchingViewChatRoomListener(private val matchingView: MatchingView) : ValueEventListener {
    val refChatRooms: DatabaseReference = Firebase.database.reference.child("Chat Room")
    /**
     * The incoming snapshot is only a trigger; the current user's record is read fresh each time.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(
            MatchingViewValralioListener(matchingView))
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
