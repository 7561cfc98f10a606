/*
 * Takes a gender preference from three buttons, stores it in DOB.preferenceGender and opens
 * PreferenceEthnicity. That screen stores its own choice on DOB and then opens DOB, so the answers
 * collect on DOB's fields as the user moves through the screens. This screen stays open behind the
 * next one.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

class PreferenceGender : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_gender)

        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderManButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderWomenButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.NonBinaryButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))

        // GONE hides Update and frees its space; nothing here listens to it.
        findViewById<Button>(R.id.Update).visibility = View.GONE

        findViewById<Button>(R.id.Back_Button).setOnClickListener{
            finish()
        }

        // All three listeners share this Intent, and each tap starts PreferenceEthnicity again
        // without finishing this screen.
        val intent =  Intent(this, PreferenceEthnicity::class.java)

        // The selected button turns gray and the others white. The exact label, "Man", "Women" or
        // "Non-Binary", is written to DOB before the next screen starts.
        findViewById<Button>(R.id.GenderManButton).setOnClickListener{
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
            DOB.preferenceGender = "Man"
            startActivity(intent)
        }

        findViewById<Button>(R.id.GenderWomenButton).setOnClickListener{
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
            DOB.preferenceGender = "Women"
            startActivity(intent)
        }

        findViewById<Button>(R.id.NonBinaryButton).setOnClickListener{
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_gray)
            DOB.preferenceGender = "Non-Binary"
            startActivity(intent)
        }
    }
}
