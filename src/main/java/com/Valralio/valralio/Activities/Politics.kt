/*
 * Lets the user view and change one stored profile answer, picked from five fixed options,
 * together with a hidden flag for that answer in the user's Firebase record. The companion's
 * Profile gives the key for both. On create, the screen reads the record once, highlights the
 * stored option and checks the switch when the flag is "ON". Tapping an option recolours the
 * buttons and keeps the choice in Input, which only Update writes. The switch writes its flag
 * immediately.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

@Suppress("NAME_SHADOWING")
class Politics : AppCompatActivity() {

    /**
     * These fields are shared by every instance of this screen and are visible to other classes.
     * Nothing in this class sets Profile, so it must already hold the wanted key before the screen
     * opens.
     */
    companion object {
        /**
         * Profile is used as the key of the chosen value and, with " Hidden" appended, as the key
         * of its flag. For a Profile of X, the two keys are "X" and "X Hidden".
         */
        var Profile = ""
        /**
         * Input stays empty until a choice button is tapped; onCreate clears a choice left from an
         * earlier visit.
         */
        var Input = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_politics)
        Input = ""

        // Each of the seven buttons gets buttonEffect from a new MainActivity object. Back's own
        // listener is attached separately below.
        MainActivity().buttonEffect(findViewById<Button>(R.id.Update))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Liberal))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Conservative))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Moderate))
        MainActivity().buttonEffect(findViewById<Button>(R.id.PreferNotToSayPolitics))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Other))

        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        /** Retrieve User info from Database**/

        val user: DatabaseReference = ValralioConfiguration().userReference
        // The record is read once and asynchronously, so the option listeners below are already
        // live before the data arrives. Loading only highlights a button and never sets Input, so
        // Update without a tap writes nothing.
        user.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }
            override fun onDataChange(data: DataSnapshot) {

                 /** Get Value to be Updated **/

                val Value = data.child(Profile).value
                // A missing key gives null and a non-string value is skipped. A string that
                // matches none of the five labels leaves every button with its layout background.
                if(Value is String){
                    when(Value){
                        "Liberal" -> findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_white)
                        "Conservative" -> findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_white)
                        "Moderate" -> findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_white)
                        "Prefer not to say" -> findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_white)
                        "Other" -> findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_white)
                        else -> {

                        }
                    }
                }

                /** Get Which Profiles are Hidden By User **/

                val Check = data.child("$Profile Hidden").value
                // Only the exact string "ON" checks the switch; "OFF", a missing flag or any other
                // value leaves the layout state.
                if(Check is String){
                    if(Check == "ON"){
                        // Set, not toggled, so a checked state restored after the screen is
                        // recreated stays checked.
                        findViewById<Switch>(R.id.SwitchHabbits).isChecked = true
                    }
                }
            }
        })

        // Each option listener makes its own button white and the other four brown, then stores a
        // label spelled as in the when above, so a saved choice is found again on the next visit.
        // For example, tapping Moderate and then Liberal leaves only Liberal white and Input set
        // to "Liberal".
        findViewById<Button>(R.id.Liberal).setOnClickListener{
            findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_brown)
            Input = "Liberal"
        }

        findViewById<Button>(R.id.Moderate).setOnClickListener{
            findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_brown)
            Input = "Moderate"
        }

        findViewById<Button>(R.id.Conservative).setOnClickListener{
            findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_brown)
            Input = "Conservative"
        }

        findViewById<Button>(R.id.Other).setOnClickListener{
            findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_brown)
            Input = "Other"
        }

        findViewById<Button>(R.id.PreferNotToSayPolitics).setOnClickListener{
            findViewById<Button>(R.id.Liberal).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Moderate).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Conservative).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.Other).setBackgroundResource(R.drawable.button_rounded_brown)
            findViewById<Button>(R.id.PreferNotToSayPolitics).setBackgroundResource(R.drawable.button_rounded_white)
            // This label contains spaces, unlike the button id, and must match the "Prefer not to
            // say" branch used when reading.
            Input = "Prefer not to say"
        }

        // A click listener rather than a change listener, so the switch set while loading
        // writes nothing back.
        findViewById<Switch>(R.id.SwitchHabbits).setOnClickListener{ view: View ->
            if(view.findViewById<Switch>(R.id.SwitchHabbits).isChecked){
                // The flag is written as soon as the switch is tapped, independent of Update, so
                // leaving with Back keeps the new value.
                ValralioConfiguration().userReference.child("$Profile Hidden").setValue("ON")
            }
            else{
                ValralioConfiguration().userReference.child("$Profile Hidden").setValue("OFF")
            }
        }

        findViewById<Button>(R.id.Update).setOnClickListener{
            // Input is empty when no option was tapped during this visit, and then the stored
            // value is left as it was. Both branches close the screen.
            if(Input.isNotEmpty()){
                ValralioConfiguration().userReference.child(Profile).setValue(Input)
                finish()
            }else{
                finish()
            }
        }
    }
}
