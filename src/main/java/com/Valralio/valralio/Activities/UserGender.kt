/*
 * Asks for the user's gender with three buttons. The chosen value goes into DOB.userGender, and
 * then UserEthnicity opens, which is the next screen in the same chain. Each handler greys the
 * tapped button and whitens the other two before writing the value and starting the shared intent.
 * Back simply finishes this screen.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

class UserGender : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_gender)
        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderManButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderWomenButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.NonBinaryButton))
        // The back button gets the same MainActivity buttonEffect as the three choices, through a
        // throwaway MainActivity instance.
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))


        // Created once and reused by every choice. Each tap stacks a new UserEthnicity above this
        // screen, so back returns here with the last selection still shown.
        val intent = Intent(this, UserEthnicity::class.java)



        findViewById<Button>(R.id.Back_Button)
            .setOnClickListener {
                finish()
            }


        findViewById<Button>(R.id.GenderManButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_gray)
                findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
                // The stored strings are exactly "Man", "Women" and "Both". Anything that reads
                // DOB.userGender sees these literal values.
                DOB.userGender = "Man"
                startActivity(intent)
            }

        findViewById<Button>(R.id.GenderWomenButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_gray)
                findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
                DOB.userGender = "Women"
                startActivity(intent)
            }

        findViewById<Button>(R.id.NonBinaryButton)
            .setOnClickListener {
                //dynamically changes the color of the button
                findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
                findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_gray)
                // The NonBinaryButton handler stores "Both" rather than a label of its own.
                DOB.userGender = "Both"
                startActivity(intent)
            }

    }


}
