/*
 * Lets the user pick a gender preference from three buttons and stores the choice under the
 * user-record child named by Preference. A single read on open grays the button that matches the
 * stored value, but it leaves Input empty. Taps grey the chosen button, whiten the others and set
 * Input to "Man", "Women" or "Non-Binary". Update writes Input only if a tap happened during this
 * visit, then calls updateBatch and clears userBatchKeys. Back and an Update without a tap both
 * close the screen without writing.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UpdatePreferenceGender : AppCompatActivity() {
    companion object{
        /**
         * This is the key of the child under userReference. Both the initial read and the Update
         * write go through it.
         */
        var Preference = "Gender Preference"
        /**
         * Input lives in the companion; onCreate clears a choice left from an earlier visit.
         */
        var Input = ""
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_gender)
        Input = ""

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderManButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.GenderWomenButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.NonBinaryButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Update))

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }

        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                (snapshot.child(Preference).value as? String)?.let {
                    // Only the exact strings "Man", "Women" and "Non-Binary" are matched. Any
                    // other stored value, or none at all, leaves all three buttons with their
                    // layout backgrounds.
                    when(it){
                        "Man" -> findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_gray)
                        "Women" -> findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_gray)
                        "Non-Binary" -> findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_gray)
                    }
                }
            }
            // Errors from the read are dropped, so no highlight is shown.
            override fun onCancelled(error: DatabaseError) {}
        })
        // Every handler resets all three backgrounds, which keeps a single gray button regardless
        // of the highlight the read applied.
        findViewById<Button>(R.id.GenderManButton).setOnClickListener {
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
            Input = "Man"
        }
        findViewById<Button>(R.id.GenderWomenButton).setOnClickListener {
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_white)
            Input = "Women"
        }
        findViewById<Button>(R.id.NonBinaryButton).setOnClickListener {
            findViewById<Button>(R.id.GenderManButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.GenderWomenButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.NonBinaryButton).setBackgroundResource(R.drawable.button_rounded_gray)
            Input = "Non-Binary"
        }
        findViewById<Button>(R.id.Update).setOnClickListener {
            // Input stays "" unless a button was tapped after onCreate cleared it. Only then is
            // the value saved and the batch refreshed.
            if(Input != ""){
                ValralioConfiguration().userReference.child(Preference).setValue(Input)
                GeofireUpdateBatch.instance.updateBatch()
                userBatchKeys.clear()
                finish()
            } else {
                finish()
            }
        }
    }
}
