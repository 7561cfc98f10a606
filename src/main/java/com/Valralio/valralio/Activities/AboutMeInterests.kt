/*
 * Collects the About Me text and the interests text in one step and then hands over to Help. A
 * single read of the user's node pre-fills each box that already has a saved string. Next refuses
 * to continue while either box is blank, writes both fields under Bio and Interests, and starts
 * Help in a fresh task. Each box is capped at 150 characters and shows a live remaining-characters
 * count.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class AboutMeInterests : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bio_interests)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))

        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }

        // One read of the whole user node fills both boxes, and each box is set only if its value
        // is a string, so an unsaved field stays empty. The watchers below are attached before
        // this callback runs, so setText also updates the counts.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val aboutMe = p0.child("Bio").value as? String
                val myInterests = p0.child("Interests").value as? String
                if(aboutMe != null){
                    findViewById<EditText>(R.id.AboutMeText).setText(aboutMe)
                }
                if(myInterests != null){
                    findViewById<EditText>(R.id.InterestsText).setText(myInterests)
                }
            }
            override fun onCancelled(p0: DatabaseError) {}
        })

        // Help.Next is raised as soon as this screen opens, not only when Next is pressed.
        Help.Next = true

        findViewById<Button>(R.id.Next).setOnClickListener {
            val Next = Intent(this, Help::class.java)

            // isBlank also rejects whitespace-only text, so "   " shows the snackbar. The checks
            // run in order, and only the first failing one is reported.
            if(findViewById<EditText>(R.id.AboutMeText).text.isBlank()){
                ValralioConfiguration().snackBar("Please fill about me. Talk about yourself :)", findViewById<ConstraintLayout>(R.id.bio_interests))
                return@setOnClickListener }

            if(findViewById<EditText>(R.id.InterestsText).text.isBlank()){
                ValralioConfiguration().snackBar("Please fill my interests. Talk about your interests :)", findViewById<ConstraintLayout>(R.id.bio_interests))
                return@setOnClickListener }

            // Both values are written only after both checks pass, so a half-filled form saves
            // nothing.
            ValralioConfiguration().userReference.child("Bio").setValue(findViewById<EditText>(R.id.AboutMeText).text.toString())
            ValralioConfiguration().userReference.child("Interests").setValue(findViewById<EditText>(R.id.InterestsText).text.toString())

            // CLEAR_TASK with NEW_TASK drops this screen and every screen beneath it from the back
            // stack, so Back from Help cannot return here. The zero transitions switch screens
            // without animation.
            Next.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(Next)
            overridePendingTransition(0,0)
        }
        // This limit of 150 has to match the 150 used by the counters below.
        findViewById<EditText>(R.id.AboutMeText).maxLength(150)
        findViewById<EditText>(R.id.InterestsText).maxLength(150)

        // The count is 150 minus the current length, for example 150 - 32 = 118. The after-change
        // callback writes the final value for each edit.
        findViewById<EditText>(R.id.AboutMeText)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    findViewById<TextView>(R.id.AboutMeTextCount).text =
                        (150 - findViewById<EditText>(R.id.AboutMeText).length()).toString()

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                    findViewById<TextView>(R.id.AboutMeTextCount).text =
                        (150 - findViewById<EditText>(R.id.AboutMeText).length()).toString()

                }

                override fun afterTextChanged(s: Editable?) {

                    findViewById<TextView>(R.id.AboutMeTextCount).text =
                        (150 - findViewById<EditText>(R.id.AboutMeText).length()).toString()

                }
            })

        // The interests box uses the same counter logic, written to its own count view.
        findViewById<EditText>(R.id.InterestsText)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    findViewById<TextView>(R.id.MyInterestsTextCount).text =
                        (150 - findViewById<EditText>(R.id.InterestsText).length()).toString()

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                    findViewById<TextView>(R.id.MyInterestsTextCount).text =
                        (150 - findViewById<EditText>(R.id.InterestsText).length()).toString()

                }

                override fun afterTextChanged(s: Editable?) {

                    findViewById<TextView>(R.id.MyInterestsTextCount).text =
                        (150 - findViewById<EditText>(R.id.InterestsText).length()).toString()

                }
            })
    }

    /**
     * Replaces any existing filters on the box with a single length limit.
     */
    private fun EditText.maxLength(max: Int) {
        val filter = InputFilter.LengthFilter(max)
        this.filters = arrayOf(filter)
    }
}
