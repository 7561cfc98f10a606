/*
 * Lets the user choose an ethnicity preference from three buttons and saves it under the
 * user-record child named by Preference. On open it reads the stored value once and grays the
 * matching button. That stored value is not copied into Input, so only a tap during this visit
 * sets what Update writes. Each tap grays its own button, whites the other two and records its
 * string in Input. Update saves Input only when it is non-empty, calls updateBatch and clears
 * userBatchKeys, and it finishes in either case.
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

class UpdatePreferenceEthnicity : AppCompatActivity() {
    companion object{
        /**
         * This is the child key under userReference. The same key is used for the read in onCreate
         * and for the write on Update, so changing it moves both.
         */
        var Preference = "User Preference Ethnicity"
        /**
         * Input is a companion field; onCreate clears a choice made on an earlier visit.
         */
        var Input = ""
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_ethnicity)
        Input = ""
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EthiopianDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.EritreanDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.BothDecentButton))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Update))

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                (snapshot.child(Preference).value as? String)?.let {
                    // This when has no else branch. A stored value other than the three strings,
                    // or a missing value, leaves every button with its layout background.
                    when(it){
                        "Ethiopian" -> findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                        "Eritrean" -> findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                        "Both" -> findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
                    }
                }
            }
            // A failed read is ignored, and no button is pre-highlighted.
            override fun onCancelled(error: DatabaseError) {}
        })
        // Each handler sets all three backgrounds, so exactly one button is gray after any tap,
        // whatever the earlier highlight came from.
        findViewById<Button>(R.id.EthiopianDecentButton).setOnClickListener {
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            Input = "Ethiopian"
        }
        findViewById<Button>(R.id.EritreanDecentButton).setOnClickListener {
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            Input = "Eritrean"
        }
        findViewById<Button>(R.id.BothDecentButton).setOnClickListener {
            findViewById<Button>(R.id.EthiopianDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.EritreanDecentButton).setBackgroundResource(R.drawable.button_rounded_white)
            findViewById<Button>(R.id.BothDecentButton).setBackgroundResource(R.drawable.button_rounded_gray)
            Input = "Both"
        }
        findViewById<Button>(R.id.Update).setOnClickListener {
            // An empty Input means no button was tapped this visit. In that case nothing is
            // written, updateBatch is not called and userBatchKeys keeps its contents.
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
