/*
 * Counts a reveal of an ad and then removes the ad overlay from the matching screen. When the
 * counter at the advertisement reference is read, it is raised by one only if the shared flag is
 * still set. The ad's views are then faded and hidden, and the screen's action buttons are turned
 * back on.
 */
package com.Valralio.valralio.Activities

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

class AdRevealListener(
        val countBool: Ref.BooleanRef, val advertisement: DatabaseReference, val view : MatchingView
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(snapshot: DataSnapshot) {
        // The database returns whole numbers as Long; a missing counter comes back as null, and
        // this cast then throws.
        var count : Long = snapshot.value as Long
        // The flag is cleared before the write, so one reveal adds to the counter at most once. If
        // the flag is already false, only the overlay is removed.
        if (countBool.element){
            countBool.element = false
            advertisement.setValue((count + 1))
        }
        // The fade goes from fully opaque to transparent, starts after 100 ms, runs for 500 ms and
        // speeds up as it goes.
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.interpolator = AccelerateInterpolator()
        fadeOut.startOffset = 100
        fadeOut.duration = 500
        // A single AnimationSet is shared by all eight overlay views, so they fade on the same
        // timeline.
        val animation = AnimationSet(false)
        animation.addAnimation(fadeOut)
        view.findViewById<View>(R.id.BlurrView).setAnimation(animation)
        view.findViewById<Button>(R.id.AdButton).setAnimation(animation)
        view.findViewById<androidx.cardview.widget.CardView>(R.id.AdImageCardView).setAnimation(animation)
        view.findViewById<me.relex.circleindicator.CircleIndicator3>(R.id.pictureindicator).setAnimation(animation)
        view.findViewById<TextView>(R.id.companyName).setAnimation(animation)
        view.findViewById<TextView>(R.id.companyDescription).setAnimation(animation)
        view.findViewById<Button>(R.id.Close).setAnimation(animation)
        view.findViewById<Button>(R.id.Visit).setAnimation(animation)
        // The same eight views are hidden with GONE, so they no longer take up layout space or
        // receive touches.
        view.findViewById<View>(R.id.BlurrView).visibility = View.GONE
        view.findViewById<Button>(R.id.AdButton).visibility = View.GONE
        view.findViewById<androidx.cardview.widget.CardView>(R.id.AdImageCardView).visibility = View.GONE
        view.findViewById<me.relex.circleindicator.CircleIndicator3>(R.id.pictureindicator).visibility = View.GONE
        view.findViewById<TextView>(R.id.companyName).visibility = View.GONE
        view.findViewById<TextView>(R.id.companyDescription).visibility = View.GONE
        view.findViewById<Button>(R.id.Close).visibility = View.GONE
        view.findViewById<Button>(R.id.Visit).visibility = View.GONE
        // Turns the like, pass, report, send, settings and message buttons back on once the
        // overlay is gone.
        view.findViewById<ImageButton>(R.id.LikeButton).isEnabled = true
        view.findViewById<ImageButton>(R.id.PassButton).isEnabled = true
        view.findViewById<ImageButton>(R.id.ReportButton).isEnabled = true
        view.findViewById<ImageButton>(R.id.SendValralioButton).isEnabled = true
        view.findViewById<Button>(R.id.SettingsButton).isEnabled = true
        view.findViewById<Button>(R.id.MessageButton).isEnabled = true

    }
}
