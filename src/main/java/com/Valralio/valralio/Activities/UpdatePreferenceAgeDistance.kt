/*
 * Lets the user edit their age range and distance preferences. On open it reads the user's record
 * once and sets the starting positions of the age range bar and the distance bar from the stored
 * Age/Minumum, Age/Maximum and Distance values. Slider listeners copy each move into the companion
 * fields and the labels, and Continue writes those three fields back, calls updateBatch, clears
 * userBatchKeys and finishes. Continue writes the companion values as they stand, so a visit with
 * no slider move saves the defaults or whatever an earlier visit left behind.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UpdatePreferenceAgeDistance : AppCompatActivity() {
    companion object{
        /**
         * These companion fields are shared by every instance and outlive the activity. They start
         * at 18, 65 and 5 until a slider listener overwrites them.
         */
        var Minumum = 18
        var Maximum = 65
        var Distance = 5
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_age_distance_preference)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Continue))

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.Continue).setText("Update")

        // The read fires once, and its callback arrives after onCreate has returned, so the slider
        // listeners below are already attached by then.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                (snapshot.child("Distance").value as? Long)?.let {
                    // A stored value of 1000 or less seeds the bar directly. A value such as 1500
                    // takes the else branch, which writes 1000 back and seeds the bar at 1000.
                    if(it < 1001)
                        findViewById<CrystalSeekbar>(R.id.DistanceBar).setMinStartValue((it).toFloat()).apply()
                    else{
                        // Stored distance is out of range: reset it and reload the matches
                        val default = 1000L
                        ValralioConfiguration().userReference.child("Distance").setValue(default)
                        findViewById<CrystalSeekbar>(R.id.DistanceBar).setMinStartValue((default).toFloat()).apply()
                        GeofireUpdateBatch.instance.updateBatch()
                        userBatchKeys.clear()
                    }
                }
                // A missing or non-Long age bound returns early and leaves the age bar at its
                // layout values. Distance has already been handled by this point.
                val min = (snapshot.child("Age").child("Minumum").value as? Long) ?: return
                val max = (snapshot.child("Age").child("Maximum").value as? Long) ?: return
                findViewById<CrystalRangeSeekbar>(R.id.AgeRangeBar).setMinStartValue(min.toFloat()).setMaxStartValue(max.toFloat()).apply()
            }
            // A read error does nothing, so both bars keep their layout start values.
            override fun onCancelled(error: DatabaseError) {}
        })
        findViewById<Button>(R.id.Continue).setOnClickListener {
            ValralioConfiguration().userReference.child("Age").child("Minumum").setValue(Minumum)
            ValralioConfiguration().userReference.child("Age").child("Maximum").setValue(Maximum)
            ValralioConfiguration().userReference.child("Distance").setValue(Distance)
            GeofireUpdateBatch.instance.updateBatch()
            userBatchKeys.clear()
            finish()
        }

        // The listener keeps the labels and the companion fields in step. The fields are what
        // Continue saves.
        findViewById<CrystalRangeSeekbar>(R.id.AgeRangeBar).setOnRangeSeekbarChangeListener { minValue, maxValue ->
            findViewById<TextView>(R.id.minage).setText(minValue.toString())
            findViewById<TextView>(R.id.maxage).setText(maxValue.toString())
            Minumum = minValue.toInt()
            Maximum = maxValue.toInt()
        }

        findViewById<CrystalSeekbar>(R.id.DistanceBar).setOnSeekbarChangeListener {
            findViewById<TextView>(R.id.distance).setText("${it} mi")
            Distance = it.toInt()
        }
    }
}
