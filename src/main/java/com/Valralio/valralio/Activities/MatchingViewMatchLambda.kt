/*
 * Handles the outcome of a like on the shown profile, objectProfileID. If a match already exists,
 * the profile is dropped from userBatchKeys and the batch is reloaded. Otherwise one like is
 * spent, taken from "Profiles Left" first and from "Purchased Profiles Left" only when that is 0
 * or below. With both counters empty, Premium opens. When the other person's id is already under
 * the user's "Personally Liked", a match is created and MatchMade opens. Otherwise the like is
 * recorded on both sides and the next profile loads.
 */
package com.Valralio.valralio.Activities

import android.content.Intent

import com.Valralio.valralio.Activities.MatchingView.Companion.objectProfileID
import com.Valralio.valralio.Activities.MatchingView.Companion.showAdBool
import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot

/**
 * snapshot is the current user's record as read just before, so the counters reflect that read,
 * not live values.
 */
internal class MatchingViewMatchLambda(private val matchingView: MatchingView, private val snapshot: DataSnapshot) :  (Boolean) -> Unit {

    override fun invoke(matched: Boolean) {
        if (matched) {
            // The key is removed before readBatch runs, so readBatch works from a list without
            // this profile.
            userBatchKeys.remove(objectProfileID)
            showAdBool = true
            matchingView.readBatch()

        }  else {

            // A missing node or a value that is not a Long gives null here.
            var likesLeft = snapshot.child("Profiles Left").getValue() as? Long
            var purchasedLikesLeft = snapshot.child("Purchased Profiles Left").getValue() as? Long

            // A missing counter is created as 0 in the database and treated as 0 locally. For
            // example, a user with neither counter falls through to the Premium branch.
            if (likesLeft == null) {
                ValralioConfiguration().userReference.child("Profiles Left").setValue(0)
                likesLeft = 0
            }
            if (purchasedLikesLeft == null) {
                ValralioConfiguration().userReference.child("Purchased Profiles Left").setValue(0)
                purchasedLikesLeft = 0
            }

            // Free likes are spent first. Purchased likes are only looked at when likesLeft is 0
            // or below.
            if (likesLeft > 0) {
                // Ids under the user's "Personally Liked" are written by the other side's like, so
                // a hit means the like is mutual.
                if (snapshot.child("Personally Liked").hasChild(objectProfileID)) {

                    if (likesLeft != null && likesLeft > 0) {
                        likesLeft -= 1
                    }

                    // For the "TwoHundredFifty" subscription the decremented value is not written
                    // back, so a stored 5 stays 5. Otherwise it becomes 4.
                    if (subscriptionCheck != "TwoHundredFifty") {
                        ValralioConfiguration().userReference.child("Profiles Left").setValue(likesLeft)
                    }

                    // The flag is false here and true in the Valralio path of
                    // MatchingViewValralioLambda.
                    ValralioConfiguration().createMatch(objectProfileID, false)
                    //this match needs creating

                    MatchMade.MatchProfileID = objectProfileID
                    val intent = Intent(matchingView, MatchMade::class.java)
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so going back
                    // from MatchMade does not return to this MatchingView.
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    matchingView.startActivity(intent)
                    // Passing 0 and 0 turns off the transition animation.
                    matchingView.overridePendingTransition(0, 0)

                } else {

                    if (likesLeft != null && likesLeft > 0) {
                        likesLeft -= 1
                    }

                    if (subscriptionCheck != "TwoHundredFifty") {
                        ValralioConfiguration().userReference.child("Profiles Left").setValue(likesLeft)
                    }

                    // The like is keyed by the profile id, so liking the same profile again
                    // overwrites the entry rather than adding one.
                    ValralioConfiguration().userReference.child("User Likes").child(objectProfileID).setValue(objectProfileID)

                    //ADD TO THE OTHER PERSONS PERSONALLY LIKED SECTION
                    matchingView.profileReference.child("Personally Liked").child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)

                    userBatchKeys.remove(objectProfileID)
                    showAdBool = true
                    matchingView.readBatch()
                }

            } else {

                // Reached only when free likes are 0 or below.
                if (purchasedLikesLeft != null && purchasedLikesLeft > 0) {

                    if (snapshot.child("Personally Liked").hasChild(objectProfileID)) {

                        if (purchasedLikesLeft != null && purchasedLikesLeft > 0) {
                            purchasedLikesLeft -= 1
                        }

                        if (subscriptionCheck != "TwoHundredFifty") {
                            ValralioConfiguration().userReference.child("Purchased Profiles Left").setValue(purchasedLikesLeft)
                        }

                        ValralioConfiguration().createMatch(objectProfileID, false)
                        //this match needs creating

                        MatchMade.MatchProfileID = objectProfileID
                        val intent = Intent(matchingView, MatchMade::class.java)
                        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        matchingView.startActivity(intent)
                        matchingView.overridePendingTransition(0, 0)

                    } else {

                        // purchasedLikesLeft is already known to be above 0 here, so only the null
                        // check guards the decrement.
                        if (purchasedLikesLeft != null) {
                            purchasedLikesLeft -= 1
                        }

                        if (subscriptionCheck != "TwoHundredFifty") {
                            ValralioConfiguration().userReference.child("Purchased Profiles Left").setValue(purchasedLikesLeft)
                        }


                        ValralioConfiguration().userReference.child("User Likes").child(objectProfileID).setValue(objectProfileID)

                        //ADD TO THE OTHER PERSONS PERSONALLY LIKED SECTION
                        matchingView.profileReference.child("Personally Liked").child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)

                        userBatchKeys.remove(objectProfileID)
                        showAdBool = true
                        matchingView.readBatch()

                    }
                } else {

                    // Nothing is spent or recorded, and the profile stays in userBatchKeys while
                    // the Premium screen opens.
                    val openShop = Intent(matchingView.applicationContext, Premium::class.java)
                    matchingView.startActivity(openShop)


                }
            }
        }
    }
}
