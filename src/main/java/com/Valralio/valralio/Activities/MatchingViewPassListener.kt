/*
 * Spends one pass on objectProfileID using the current user's record. The pass is recorded under
 * "User Passes", and the profile is removed from userBatchKeys before readBatch loads the next
 * one. Passes draw on the same counters as likes: free "Profiles Left" first, and "Purchased
 * Profiles Left" only when that is 0 or below. With neither available, Premium opens and nothing
 * is recorded.
 */
package com.Valralio.valralio.Activities

import android.content.Intent

import com.Valralio.valralio.Activities.MatchingView.Companion.objectProfileID
import com.Valralio.valralio.Activities.MatchingView.Companion.showAdBool
import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MatchingViewPassListener(private val matchingView: MatchingView) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {


        // A missing node or a value that is not a Long gives null.
        var likesLeft = snapshot.child("Profiles Left").getValue() as? Long
        var purchasedLikesLeft = snapshot.child("Purchased Profiles Left").getValue() as? Long



        // A missing free counter is written as 1, not 0 as in the like path, and this pass is not
        // charged against it.
        if (likesLeft == null) {
            MatchingView.adMobs = true
            ValralioConfiguration().userReference.child("Profiles Left").setValue(1)
            ValralioConfiguration().userReference.child("User Passes").child(objectProfileID).setValue(objectProfileID)
            userBatchKeys.remove(objectProfileID)
            showAdBool = true
            matchingView.readBatch()
        } else if (likesLeft > 0) {
            MatchingView.adMobs = true
            // For the "TwoHundredFifty" subscription the counter is left unchanged, so 3 stays 3.
            // Otherwise 3 becomes 2.
            if (subscriptionCheck != "TwoHundredFifty") {
                ValralioConfiguration().userReference.child("Profiles Left").setValue(likesLeft-1)
            }

            ValralioConfiguration().userReference.child("User Passes").child(objectProfileID).setValue(objectProfileID)

            userBatchKeys.remove(objectProfileID)
            showAdBool = true
            matchingView.readBatch()
        } else {

            // Free passes are used up and no purchased counter exists, so nothing is created and
            // Premium opens.
            if (purchasedLikesLeft == null) {

                val openShop = Intent(matchingView.applicationContext, Premium::class.java)
                matchingView.startActivity(openShop)

            } else {
                // purchasedLikesLeft is non-null in this branch, so only the test for a value
                // above 0 decides.
                if (purchasedLikesLeft != null && purchasedLikesLeft > 0) {

                    if (subscriptionCheck != "TwoHundredFifty") {
                        ValralioConfiguration().userReference.child("Purchased Profiles Left").setValue(purchasedLikesLeft-1)
                    }


                    ValralioConfiguration().userReference.child("User Passes").child(objectProfileID).setValue(objectProfileID)

                    userBatchKeys.remove(objectProfileID)
                    showAdBool = true
                    matchingView.readBatch()


                } else {

                    // The purchased counter is 0 or below, so the profile stays in userBatchKeys.
                    val openShop = Intent(matchingView.applicationContext, Premium::class.java)
                    matchingView.startActivity(openShop)


                }
            }
        }
    }
    override fun onCancelled(error: DatabaseError) {

    }
}
