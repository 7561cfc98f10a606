/*
 * Shows a snackbar telling the user they are out of reports for today, naming the profile by the
 * first name carried in the snapshot.
 */
package com.Valralio.valralio.Activities

import androidx.constraintlayout.widget.ConstraintLayout

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewOutOfReportsListener(private val matchingView: MatchingView) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // The snapshot is expected to hold the profile's "User First Name". If it is missing or
        // not a String, no message is shown.
        val firstNameInfo = snapshot.getValue() as? String
        if (firstNameInfo != null) {
            ValralioConfiguration().snackBar("Out of reports, You can report " + firstNameInfo + " tomorrow!", matchingView.findViewById<ConstraintLayout>(R.id.MatchingViewID))
        }
    }

    override fun onCancelled(error: DatabaseError) {

    }
}
