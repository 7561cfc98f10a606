/*
 * Receives the current user's record and asks ValralioConfiguration().matched about
 * objectProfileID. The answer and the record go to MatchingViewValralioLambda, so it can read the
 * Konjo counters without another read.
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Activities.MatchingView.Companion.objectProfileID
import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewValralioListener(private val matchingView: MatchingView) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        ValralioConfiguration().matched(objectProfileID, MatchingViewValralioLambda(matchingView, snapshot))
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
