/*
 * Builds the batch of candidate ids that the matching screen works through, then passes the first
 * one to verifyUser. It reads this user's personally liked entries. Candidates from the geo search
 * that also appear there are moved to the front, followed by at most ten of the rest, and the
 * result is stored in userBatchKeys. If the batch is empty, the progress bar and wait text are
 * hidden, and the seen-everyone message and expand-preference button are shown.
 */
package com.Valralio.valralio.Activities

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PersonallyLikedListener(val userKeys: MutableList<String>, val view : MatchingView) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            var myKeys = mutableListOf<String>()
            var sortedKeys = mutableListOf<String>()
            for (child in snapshot.children) {
                // The liked ids are the child values, not the child keys.
                myKeys.add(child.value.toString())
            }
            // Personally liked users found in the search come first
            if (myKeys.isNotEmpty()) {
                for (likedKey in myKeys) {
                    if (userKeys.contains(likedKey)) {
                        sortedKeys.add(likedKey)
                        // Removing the id from userKeys stops it from appearing again in the tail
                        // added below. For example, with userKeys [a,b,c] and liked [c,x], the
                        // front is [c], the rest is [a,b], and the batch is [c,a,b].
                        userKeys.remove(likedKey)
                    }
                }
            }
            userBatchKeys = sortedKeys
            // Only the first ten candidates that are not liked are appended; liked candidates have
            // no limit.
            userBatchKeys = (userBatchKeys + userKeys.take(10)).toMutableList()
            if (userBatchKeys.isNotEmpty()) {
                val key = userBatchKeys.first()
                view.verifyUser(key)
            }
            else {
                view.findViewById<ProgressBar>(R.id.SearchingValralioProgressBar).visibility = View.GONE
                view.findViewById<TextView>(R.id.PleaseWaitText).visibility = View.GONE
                view.findViewById<TextView>(R.id.SeenEveryoneMessageText).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.ExpandPreferenceButton).visibility = View.VISIBLE
            }
        }
        else {
            // Without a liked node, the search list is assigned directly, so the ten-candidate
            // limit does not apply and both names refer to the same list.
            userBatchKeys = userKeys
            if (userBatchKeys.isNotEmpty()) {
                val key = userBatchKeys.first()
                view.verifyUser(key)
            }
            else {
                view.findViewById<ProgressBar>(R.id.SearchingValralioProgressBar).visibility = View.GONE
                view.findViewById<TextView>(R.id.PleaseWaitText).visibility = View.GONE
                view.findViewById<TextView>(R.id.SeenEveryoneMessageText).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.ExpandPreferenceButton).visibility = View.VISIBLE
            }
        }

    }
}
