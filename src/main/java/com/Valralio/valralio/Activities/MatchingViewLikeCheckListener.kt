/*
 * Ignores the snapshot it receives, reads the current user's record once, and hands it to
 * MatchingViewLikeListener, which starts the like flow for objectProfileID.
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewLikeCheckListener(private val matchingView: MatchingView) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(
            MatchingViewLikeListener(matchingView))
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
