/*
 * Reads the verification ID and phone number passed in the intent, shows the number, and turns the
 * typed code into a phone credential for Firebase Auth. A successful sign-in reads the user's node
 * once and routes on whether it has an "Active" child. A failed sign-in shows a snackbar and files
 * an error record under "NumberSignUpErrors".
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.UUID

/**
 * Takes the SMS code LoginNumber asked for and signs in the way LoginNumber does.
 */
class EnterCode : AppCompatActivity() {

    /**
     * Set in onCreate before any click listener can reach it.
     */
    private lateinit var mAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_code)
        mAuth = FirebaseAuth.getInstance()

        // A missing extra becomes the text "null" through toString, so the screen and the
        // credential get that string rather than a null.
        val verificationId = intent.getStringExtra("Get Verification Code").toString()
        val phoneNumber = intent.getStringExtra("Get Phone Number").toString()
        findViewById<TextView>(R.id.Enter_Code_Number).text = "Enter the code sent to $phoneNumber"

        MainActivity().buttonEffect(findViewById<Button>(R.id.Continue))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.Continue).setOnClickListener {
            val code = findViewById<EditText>(R.id.Enter_Code_Text).text.toString()
            // An empty code is refused here rather than sent.
            if (code.isEmpty()) {
                ValralioConfiguration().snackBar("Invalid code", findViewById<LinearLayout>(R.id.Enter_Code_View))
            } else {
                signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationId, code), phoneNumber)
            }
        }
    }

    /**
     * The completion listener is bound to this activity, so it is dropped when the activity stops.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential, phoneNumber: String) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // With no signed-in user the ID would be the text "null".
                        val uid = mAuth.currentUser?.uid.toString()

                        // Both flags are raised before the read, so they are already set whichever
                        // screen opens next.
                        Help.Next = true
                        PledgeAgree.Email = true

                        Firebase.database.reference.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                // Any "Active" value counts here and MainActivity judges it; a
                                // node without one goes to PledgeAgree.
                                if (snapshot.hasChild("Active")) {
                                    startActivity(Intent(this@EnterCode, MainActivity::class.java))
                                } else {
                                    startActivity(Intent(this@EnterCode, PledgeAgree::class.java))
                                }
                            }

                            // A cancelled read opens nothing and leaves this screen showing.
                            override fun onCancelled(databaseError: DatabaseError) {}
                        })

                    } else {
                        ValralioConfiguration().snackBar("Invalid code. \nPlease try again.", findViewById<LinearLayout>(R.id.Enter_Code_View))

                        // The random ID is both the record's key and its "ID" field.
                        val errorID = UUID.randomUUID().toString()
                        // "Date" is whole seconds plus 0.01, which makes it a Double: 5,000 ms
                        // gives 5 + 0.01 = 5.01.
                        val errorDetails = mapOf(
                                "Device" to LoginNumber().getDeviceName(),
                                "Error" to task.exception.toString(),
                                "Number" to phoneNumber,
                                "Date" to (System.currentTimeMillis()/1000 + 0.01),
                                "ID" to errorID,
                        )
                        // The write is not awaited, so the user can try another code at once.
                        Firebase.database.reference.child("NumberSignUpErrors").child(errorID).setValue(errorDetails)
                    }
                }
    }
}
