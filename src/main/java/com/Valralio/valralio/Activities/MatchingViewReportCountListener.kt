/*
 * Decides whether the report popup may be shown, using the "Reports" counter in the snapshot. On
 * first use, or while the count is above 0, the popup anchored to SpacerTextForReport is shown. At
 * 0 or below, the profile's first name is read once and MatchingViewOutOfReportsListener shows an
 * out-of-reports message.
 */
package com.Valralio.valralio.Activities

import android.widget.TextView

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewReportCountListener(private val matchingView: MatchingView) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val reportCount = snapshot.child("Reports").getValue() as? Long
        // A missing counter is created as 1 and the popup is shown. This listener never decrements
        // the count itself.
        if (reportCount == null) {
            ValralioConfiguration().userReference.child("Reports").setValue(1)
            val report = matchingView.findViewById<TextView>(R.id.SpacerTextForReport)
            MatchingView.showPopup(matchingView, report)
        } else {
            if (reportCount > 0) {
                val report = matchingView.findViewById<TextView>(R.id.SpacerTextForReport)
                MatchingView.showPopup(matchingView, report)
            } else {

                // Reads the profile's own first name, not the current user's, for the message.
                matchingView.profileReference.child("User First Name").addListenerForSingleValueEvent(
                    MatchingViewOutOfReportsListener(matchingView))

            }

        }

    }

    override fun onCancelled(error: DatabaseError) {

    }
}
