/*
 * Records an ethnicity preference from three buttons into DOB.preferenceEthnicity and then opens
 * DOB. The screen stays open behind DOB, so going back shows the last choice highlighted. The
 * layout's Update button is hidden because a tap moves on at once.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

class PreferenceEthnicity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_ethnicity)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EthiopianDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EritreanDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.BothDecentButton))
        // GONE hides Update and frees its space; no listener is attached to it here.
        findViewById<Button>(R.id.Update).visibility = View.GONE

        // This one Intent is reused by all three listeners. Each tap starts DOB again without
        // finishing this screen.
        val intent =  Intent(this, DOB::class.java)

        findViewById<Button>(R.id.Back_Button).setOnClickListener{
            finish()
        }

        // On this screen gray marks the chosen button and white the others. The field on DOB is
        // set before startActivity, so it already holds the choice when DOB starts; tapping
        // Eritrean, for example, sets "Eritrean" and then opens DOB.
        findViewById<Button>(R.id.EthiopianDecentButton).setOnClickListener{
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            DOB.preferenceEthnicity = "Ethiopian"
            startActivity(intent)
        }

        findViewById<Button>(R.id.EritreanDecentButton).setOnClickListener{
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            DOB.preferenceEthnicity = "Eritrean"
            startActivity(intent)
        }

        findViewById<Button>(R.id.BothDecentButton).setOnClickListener{
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            DOB.preferenceEthnicity = "Both"
            startActivity(intent)
        }
    }
}
