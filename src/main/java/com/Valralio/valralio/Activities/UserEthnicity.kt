/*
 * Shows three ancestry choices. Tapping one stores it in DOB.userEthnicity and opens
 * PreferenceGender, and the back button just finishes. Each choice handler first greys the tapped
 * button and whitens the other two, so only one appears selected if the user comes back here. It
 * then writes the value and starts the same prebuilt intent.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

class UserEthnicity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_ethnicity)
        // Each of the four buttons gets MainActivity's buttonEffect through a MainActivity
        // instance that is created just for that call and not kept.
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EthiopianDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EritreanDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.BothDecentButton))
        // All three choice handlers build this intent once and share it. Each tap pushes a new
        // PreferenceGender on top of this screen, so pressing back there returns here with the
        // last choice still greyed.
        val intent = Intent(this, PreferenceGender::class.java)

        findViewById<Button>(R.id.Back_Button)
            .setOnClickListener {
                finish()
            }

        findViewById<Button>(R.id.EthiopianDecentButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                // Only the Ethiopian choice also sends a broadcast, carrying the value under the
                // "User Ethnicity" extra. The intent has no action or component set.
                sendBroadcast(Intent().putExtra("User Ethnicity", "Ethiopian"))
                DOB.userEthnicity = "Ethiopian"
                startActivity(intent)
            }

        findViewById<Button>(R.id.EritreanDecentButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                DOB.userEthnicity = "Eritrean"
                startActivity(intent)
            }

        findViewById<Button>(R.id.BothDecentButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                // The third choice is stored as the string "Both", alongside "Ethiopian" and
                // "Eritrean".
                DOB.userEthnicity = "Both"
                startActivity(intent)
            }
    }
}
