/*
 * Handles the outcome of a Valralio on objectProfileID after the match check. An existing match
 * just drops the profile and opens MessagesView. Otherwise one Valralio is spent, from "Konjos
 * Left" first and "Purchased Konjos Left" next, and a match is created at once with the flag true
 * before MessagesView opens with hideImage set. With neither counter available, users without the
 * "TwoHundredFifty" subscription go to Premium, and subscribers get a snackbar.
 */
package com.Valralio.valralio.Activities

import android.content.Intent

import androidx.constraintlayout.widget.ConstraintLayout

import com.Valralio.valralio.Activities.MatchingView.Companion.objectProfileID
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot

/**
 * snapshot is the current user's record as read by MatchingViewValralioListener.
 */
internal class MatchingViewValralioLambda(private val matchingView: MatchingView, private val snapshot: DataSnapshot)  :  (Boolean) -> Unit {

    override fun invoke(matched: Boolean) {
        if (matched) {
            userBatchKeys.remove(objectProfileID)
            MessagesView.hideImage = true
            val messagesNav = Intent(matchingView, MessagesView::class.java)
            matchingView.startActivity(messagesNav)


        } else {
            //This is to create match for person the user valralio-ing

            var valralioLikesLeft = snapshot.child("Konjos Left").getValue() as? Long
            // A missing node or a value that is not a Long gives null.
            var purchasedValralioLikes = snapshot.child("Purchased Konjos Left").getValue() as? Long
            //declare or stay nil

            //If nil will always have a value of 0 and be changed here
            if (valralioLikesLeft == null) {
                //set the value to 0
                ValralioConfiguration().userReference.child("Konjos Left").setValue(0)
                // The missing counter is written as 0 so later reads find a node.
                valralioLikesLeft = 0
            }
            //If nil will always have a value of 0 and be changed here
            if (purchasedValralioLikes == null) {
                //set the value to 0
                ValralioConfiguration().userReference.child("Purchased Konjos Left").setValue(0)
                purchasedValralioLikes = 0
            }


            // Unlike the like path, the decrement is written back even for "TwoHundredFifty"
            // subscribers, so 2 becomes 1.
            if (valralioLikesLeft != null && valralioLikesLeft > 0) {
                valralioLikesLeft -= 1
                ValralioConfiguration().userReference.child("Konjos Left").setValue(valralioLikesLeft)
                // "Personally Liked" is not checked: a Valralio creates the match directly.
                ValralioConfiguration().createMatch(objectProfileID, true)
                MessagesView.hideImage = true
                val messagesNav = Intent(matchingView, MessagesView::class.java)
                matchingView.startActivity(messagesNav)

            } else {
                if (purchasedValralioLikes != null && purchasedValralioLikes > 0) {

                    purchasedValralioLikes -= 1
                    ValralioConfiguration().userReference.child("Purchased Konjos Left").setValue(purchasedValralioLikes)
                    ValralioConfiguration().createMatch(objectProfileID, true)
                    MessagesView.hideImage = true
                    val messagesNav = Intent(matchingView, MessagesView::class.java)
                    matchingView.startActivity(messagesNav)

                } else {
                    // Both counters are 0 or below at this point.
                    if (subscriptionCheck != "TwoHundredFifty") {
                        val openShop = Intent(matchingView.applicationContext, Premium::class.java)
                        matchingView.startActivity(openShop)
                    } else {
                        ValralioConfiguration().snackBar("You've used all of your Valralio's today! \uD83E\uDD0E", matchingView.findViewById<ConstraintLayout>(R.id.MatchingViewID))
                    }
                }
            }
        }
    }
}
