/*
 * Edits one profile field of the signed-in user, chosen by the shared Profile string that is set
 * before this screen opens. onCreate picks a title and character limit for that field and loads
 * the saved value once from the user's database node. It also keeps a remaining-characters count
 * beside the text box. The Update button validates by field and writes the text back under the
 * field's own key, except Feedback, which goes to a separate tree. When Verified is set, saving a
 * field opens Help with Help.Next raised instead of just closing.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.UUID

class AboutMe : AppCompatActivity() {

    /**
     * Static state shared by every instance: callers set Profile and Verified before starting the
     * screen. maxLength is read by the text watcher and by profileData, so the field opened last
     * decides the limit, and a Profile not matched by the when below keeps the previous value,
     * starting at 30.
     */
    companion object {
        var Verified = false
        var Profile = ""
        var maxLength = 30
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.enter_bio_information)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Update))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))

        // The label is set before the when below so that the Feedback case can still replace it
        // with Send.
        if(Verified){
            findViewById<Button>(R.id.Update).text = "Continue"
        }

        else {
            findViewById<Button>(R.id.Update).text = "Update"
        }

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }

        // Email's switch stores a Boolean subscription flag. Every other field stores the text ON
        // or OFF under the field name plus " Hidden", for example "Politics Hidden". Only the
        // Email and Politics cases make the switch visible.
        findViewById<Switch>(R.id.Switch).setOnClickListener {
            if(Profile == "Email"){
                if (it.findViewById<Switch>(R.id.Switch).isChecked) {
                    ValralioConfiguration().userReference.child("Email Subscription").setValue(true)
                }
                else{
                    ValralioConfiguration().userReference.child("Email Subscription").setValue(false)
                }
            }

            else {
                if (it.findViewById<Switch>(R.id.Switch).isChecked) {
                    ValralioConfiguration().userReference.child(Profile + " Hidden").setValue("ON")
                } else {
                    ValralioConfiguration().userReference.child(Profile + " Hidden").setValue("OFF")
                }
            }
        }

        // Branches are tried in order: Email, Feedback, any other non-empty text, then empty text.
        // Only the Email checks and the first-name rule show a snackbar; the other outcomes close
        // the screen or move on after writing.
        findViewById<Button>(R.id.Update).setOnClickListener {
            if(Profile == "Email"){

                //Email is empty
                if(findViewById<EditText>(R.id.Text).text.isEmpty()){
                    ValralioConfiguration().snackBar("Invalid email", findViewById<ConstraintLayout>(R.id.EnterBioInformation))
                }

                //Email is not valid regex
                else if(!isEmailValid(findViewById<EditText>(R.id.Text).text.toString())) {
                    ValralioConfiguration().snackBar(
                        "${findViewById<EditText>(R.id.Text).text} is an invalid email",
                        findViewById<ConstraintLayout>(R.id.EnterBioInformation)
                    )
                }

                //Email is not empty and valid regex
                else {
                    ValralioConfiguration().userReference.child(Profile).setValue(findViewById<EditText>(R.id.Text).text.toString())
                    finish()
                }
            }

            else if(Profile == "Feedback"){
                // Needs at least two characters; an empty box or a single letter does nothing and
                // the screen stays open.
                if(findViewById<EditText>(R.id.Text).text.length > 1) {
                    // Each message gets its own random key under Feedback and the user's ID, so
                    // repeated sends never overwrite each other. The timestamp is whole seconds,
                    // for example 12345 ms becomes 12.
                    val Feedback = Firebase.database.reference.child("Feedback")
                        .child(ValralioConfiguration().userID).child(UUID.randomUUID().toString())
                    Feedback.child("Message").setValue(findViewById<EditText>(R.id.Text).text.toString())
                    Feedback.child("Timestamp").setValue(System.currentTimeMillis() / 1000)
                    Feedback.child("Verified").setValue(false)

                    finish()
                }
            }

            else if(findViewById<EditText>(R.id.Text).text.isNotEmpty()) {
                // Whitespace-only text counts as non-empty here and is saved as it stands.
                ValralioConfiguration().userReference.child(Profile).setValue(findViewById<EditText>(R.id.Text).text.toString())
                // In the guided flow Help is opened and this screen stays beneath it. Verified is
                // then cleared, so later edits just close.
                if(Verified){
                    Help.Next = true
                    startActivity(Intent(this, Help::class.java))
                    Verified = false
                }

                else{
                    finish()
                    Verified = false
                }
            }

            else{
                // Help is started here unless the field is first name, whose save is refused below.
                if(Verified && Profile != "User First Name"){
                    Help.Next = true
                    startActivity(Intent(this, Help::class.java))
                }

                //First name cannot be cleared
                if(Profile == "User First Name"){
                    ValralioConfiguration().snackBar("${findViewById<EditText>(R.id.Text).text} is too short", findViewById<ConstraintLayout>(R.id.EnterBioInformation))
                }

                else {
                    // Any other field left empty is stored as an empty string rather than removed.
                    ValralioConfiguration().userReference.child(Profile).setValue("")
                    finish()
                }
            }
        }

        // The read is asynchronous, so its callback runs after onCreate returns, and the count it
        // writes uses the maxLength picked by the when below.
        profileData()

        // Each case sets the title and a length filter. maxLength is assigned before the filter so
        // that the counters and the filter agree.
        when (Profile) {
            "School" -> {
                findViewById<TextView>(R.id.Title).text = "School"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Interests" -> {
                findViewById<TextView>(R.id.Title).text = "My Interests"
                maxLength = 150
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "User First Name" -> {
                findViewById<TextView>(R.id.Title).text = "Your Name"
                maxLength = 15
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Religion" -> {
                findViewById<TextView>(R.id.Title).text = "Religion"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Hometown" -> {
                findViewById<TextView>(R.id.Title).text = "Hometown"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Feedback" -> {
                findViewById<TextView>(R.id.Title).text = "Feedback"
                findViewById<EditText>(R.id.Text).hint = "Bugs/Suggestions/Constructive Criticism"
                maxLength = 150
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
                findViewById<Button>(R.id.Update).text = "Send"
            }

            "Bio" -> {
                findViewById<TextView>(R.id.Title).text = "About Me"
                maxLength = 150
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Work" -> {
                findViewById<TextView>(R.id.Title).text = "Where You Work"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }

            "Email" -> {
                // Email also shows the subscription switch and reads its saved flag once to set
                // the switch's starting state.
                findViewById<TextView>(R.id.Hidden).visibility = View.VISIBLE
                findViewById<TextView>(R.id.Hidden).text =
                    "I want to receive news, \nupdates and offers from Valralio"
                findViewById<Switch>(R.id.Switch).visibility = View.VISIBLE
                findViewById<TextView>(R.id.Title).text = "Email"
                maxLength = 50
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
                ValralioConfiguration().userReference.child("Email Subscription")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            // A missing or non-Boolean value turns the switch on and stops; a
                            // Boolean turns it on only when true. The switch is set, not toggled,
                            // so a state restored after the screen is recreated is kept.
                            val data = p0.value as? Boolean ?: run {
                                findViewById<Switch>(R.id.Switch).isChecked = true
                                return
                            }
                            if (data) findViewById<Switch>(R.id.Switch).isChecked = true
                        }

                        override fun onCancelled(p0: DatabaseError) {}
                    })
            }

            "Politics" -> {
                findViewById<TextView>(R.id.Hidden).visibility = View.VISIBLE
                findViewById<Switch>(R.id.Switch).visibility = View.VISIBLE
                findViewById<TextView>(R.id.Title).text = "Politics"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
                // Only a saved "ON" checks the switch; "OFF", a missing value or a non-string
                // value leaves it as it is.
                ValralioConfiguration().userReference.child(Profile + " Hidden")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            val data = p0.value as? String ?: return

                            when (data) {
                                "ON" -> findViewById<Switch>(R.id.Switch).isChecked = true
                            }
                        }

                        override fun onCancelled(p0: DatabaseError) {}
                    })
            }

            "Job Title" -> {
                findViewById<TextView>(R.id.Title).text = "Job Title"
                maxLength = 30
                findViewById<EditText>(R.id.Text).maxLength(maxLength)
            }
        }

        // Fields listed by pictureArray get a fixed 150-pixel tall text box.
        for (i in ValralioConfiguration().pictureArray){
            if(Profile == i){
                val params: ViewGroup.LayoutParams = findViewById<EditText>(R.id.Text).layoutParams
                params.height = 150
                findViewById<EditText>(R.id.Text).layoutParams = params
            }
        }

        // The counter shows maxLength minus the current length, for example 150 - 40 = 110.
        // beforeTextChanged reads the length before the edit, but afterTextChanged runs next and
        // writes the new value.
        findViewById<EditText>(R.id.Text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                findViewById<TextView>(R.id.TextCount).text =
                    (maxLength - findViewById<EditText>(R.id.Text).length()).toString()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                findViewById<TextView>(R.id.TextCount).text =
                    (maxLength - findViewById<EditText>(R.id.Text).length()).toString()
            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.TextCount).text =
                    (maxLength - findViewById<EditText>(R.id.Text).length()).toString()
            }
        })
    }

    private fun isEmailValid(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email)
            .matches()
    }

    /**
     * Replaces any filters already on the box with a single length limit.
     */
    private fun EditText.maxLength(max: Int) {
        val filter = InputFilter.LengthFilter(max)
        this.filters = arrayOf(filter)
    }

    /**
     * Fills the box only when the saved value is a string; a missing or non-string value leaves
     * the box empty and the count unchanged.
     */
    private fun profileData() {
        ValralioConfiguration().userReference.child(Profile).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val data = p0.value as? String ?: return
                findViewById<EditText>(R.id.Text).setText(data)
                findViewById<TextView>(R.id.TextCount).text =
                    (maxLength - findViewById<EditText>(R.id.Text).length()).toString()
            }

            override fun onCancelled(p0: DatabaseError) {}
        })
    }

}
