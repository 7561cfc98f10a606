/*
 * Counts a click on an ad and opens its website. When the one-off read of the ad's counter
 * returns, it writes the counter plus one back and starts a view intent for the website URL.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.net.Uri
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

class AdClickListener(
        val countBool: Ref.BooleanRef
        , val advertisement: DatabaseReference, val view : MatchingView, val website : String
) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(snapshot: DataSnapshot) {
        // Clearing the flag marks this ad view as counted; AdRevealListener adds to its counter
        // only while its flag is still true.
        countBool.element = false
        var count : Long = snapshot.value as Long //Current counter stored for this ad
        advertisement.setValue((count + 1)) //Increment the counter
        view.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(website)))
    }

}
