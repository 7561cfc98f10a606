/*
 * Edits one profile answer, chosen by the Profile name set before launch, plus a switch that hides
 * that answer. onCreate relabels the four answer buttons for the field. A single read of the user
 * record then highlights the stored answer and sets the switch. That callback arrives after
 * onCreate returns, so the highlight lands on buttons that already carry their new labels. Taps
 * change only the highlighting and Input, and the answer is written only when Update is pressed.
 * The switch, by contrast, writes its "<Profile> Hidden" flag on every tap.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class Habits: AppCompatActivity() {

    /**
     * Profile must be set before this activity starts; Input holds the chosen label.
     */
    companion object{
        var Profile = ""
        var Input = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_habits)
        // Input lives in the companion object and outlives the activity, so it is cleared here.
        // Otherwise a choice left over from an earlier screen would be saved by Update even if the
        // user tapped nothing.
        Input = ""

        // Applies MainActivity's buttonEffect to all six buttons before any click listener is
        // attached.
        MainActivity().buttonEffect(findViewById<Button>(R.id.Update))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))

        MainActivity().buttonEffect(findViewById<Button>(R.id.Yes))
        MainActivity().buttonEffect(findViewById<Button>(R.id.No))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Sometimes))
        MainActivity().buttonEffect(findViewById<Button>(R.id.PreferNotToSay))


        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        // A one-time read: changes made to the record while the screen is open are not shown.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

                // Nothing is highlighted when the field is absent. The stored value is the button
                // label saved by Update, so each branch maps it back to the button that carries
                // that label below; for Children, for example, "Prefer not to say" sits on the No
                // button.
                if(snapshot.hasChild(Profile)) {
                    val profile = snapshot.child(Profile).value.toString()
                    when (Profile) {
                        "Children" ->{
                            when(profile){
                                "Have children" ->{
                                    findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }
                                "Don't have children" ->{
                                    findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Prefer not to say" ->{
                                    findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                            }
                        }
                        "Family" ->{
                            // This mirrors the Family Plans labels: Yes is "Don't want children",
                            // Sometimes is "Want children", No is "Open to children".
                            when(profile){
                                "Want children" ->{
                                    findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }
                                "Open to children" ->{
                                    findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Prefer not to say" ->{
                                    findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Don't want children" ->{
                                    findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                            }
                        }
                        "Education" ->{
                            when(profile){
                                "High school" ->{
                                    findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }
                                "Undergrad" ->{
                                    findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Postgrad" ->{
                                    findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Prefer not to say" ->{
                                    findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                            }
                        }
                        else -> {
                            // Drinking, Smoking, Drugs and any other name land here and expect the
                            // plain answers. Stored text that matches no branch leaves every
                            // button unhighlighted.
                            when(profile){
                                "Yes" ->{
                                    findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }
                                "No" ->{
                                    findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Sometimes" ->{
                                    findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_gray)
                                }

                                "Prefer not to say" ->{
                                    findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_gray)
                                }
                            }
                        }
                    }

                }

                // The hidden flag is kept as the text "ON" or "OFF" under "<Profile> Hidden".
                // The switch is set, not toggled, so a state restored after recreation is kept.
                if(snapshot.hasChild("$Profile Hidden") && snapshot.child("$Profile Hidden").value.toString() == "ON"){
                    findViewById<Switch>(R.id.SwitchHabbits).isChecked = true
                }

            }

            // If the read fails, the buttons stay unhighlighted and the switch stays off; picking
            // and saving an answer still work.
            override fun onCancelled(error: DatabaseError) {

            }
        })

        // This runs before the read callback. Drinking, Smoking and Drugs keep the layout's button
        // texts and only set the title; a Profile that matches no branch also keeps the layout's
        // title.
        when(Profile){
            "Drinking" ->{
                findViewById<TextView>(R.id.Title).text = "Drinking"
            }
            "Smoking" ->{
                findViewById<TextView>(R.id.Title).text = "Smoking"
            }

            "Drugs" ->{
                findViewById<TextView>(R.id.Title).text = "Drugs"
            }

            "Education" ->{
                findViewById<TextView>(R.id.Title).text = "Education"
                findViewById<Button>(R.id.Yes).text = "High school"
                findViewById<Button>(R.id.No).text = "Postgrad"
                findViewById<Button>(R.id.Sometimes).text = "Undergrad"
                findViewById<Button>(R.id.PreferNotToSay).text = "Prefer not to say"

            }

            "Children" ->{
                findViewById<TextView>(R.id.Title).text = "Children"
                findViewById<Button>(R.id.Yes).text = "Have children"
                findViewById<Button>(R.id.Sometimes).text = "Don't have children"
                findViewById<Button>(R.id.No).text = "Prefer not to say"
                // Children has only three answers, with "Prefer not to say" moved onto No, so the
                // fourth button is removed from the layout.
                findViewById<Button>(R.id.PreferNotToSay).visibility = View.GONE
            }

            "Family" ->{
                findViewById<TextView>(R.id.Title).text = "Family Plans"
                findViewById<Button>(R.id.Yes).text = "Don't want children"
                findViewById<Button>(R.id.Sometimes).text = "Want children"
                findViewById<Button>(R.id.No).text = "Open to children"
                findViewById<Button>(R.id.PreferNotToSay).text = "Prefer not to say"



            }
        }

        // Each answer handler grays its own button, whitens the other three and takes the button's
        // current text. The saved value therefore follows the relabelling: with Profile
        // "Education", tapping No sets Input to "Postgrad".
        findViewById<Button>(R.id.Yes).setOnClickListener {
            findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_white)

            Input = findViewById<Button>(R.id.Yes).text.toString()
        }

        findViewById<Button>(R.id.No).setOnClickListener {
            findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_white)

            Input = findViewById<Button>(R.id.No).text.toString()
        }

        findViewById<Button>(R.id.Sometimes).setOnClickListener {
            findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_white)

            Input = findViewById<Button>(R.id.Sometimes).text.toString()
        }

        // For Children this button is GONE, so this handler cannot fire there.
        findViewById<Button>(R.id.PreferNotToSay).setOnClickListener {
            findViewById<Button>(R.id.Yes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.No).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.Sometimes).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.PreferNotToSay).setBackgroundResource(R.drawable.button_rounded_gray)

            Input = findViewById<Button>(R.id.PreferNotToSay).text.toString()
        }

        // This is a click listener, not a checked-change listener, so the isChecked set by the
        // read callback writes nothing. Only user taps store the flag, and they do so at once,
        // whether or not Update is pressed.
        findViewById<Switch>(R.id.SwitchHabbits).setOnClickListener {
            // it is the switch itself, so this reads its state after the tap.
            if(it.findViewById<Switch>(R.id.SwitchHabbits).isChecked){
                ValralioConfiguration().userReference.child("$Profile Hidden").setValue("ON")
            } else{
                ValralioConfiguration().userReference.child("$Profile Hidden").setValue("OFF")
            }
        }

        findViewById<Button>(R.id.Update).setOnClickListener {
            // An empty Input means no answer was tapped on this screen, so the stored answer is
            // left alone; either way the screen closes. finish does not wait for the write to
            // complete.
            if (Input.isNotEmpty()) {
                ValralioConfiguration().userReference.child(Profile).setValue(Input)
                finish()
            } else{
                finish()
            }

        }

    }

}
