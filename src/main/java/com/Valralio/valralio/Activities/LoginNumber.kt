/*
 * Collects a phone number, starts Firebase phone verification and routes the user on by how that
 * verification ends. The Continue handler joins the prefix button's text with the typed digits,
 * locks the controls and calls verify, which hands the shared callbacks object to
 * PhoneAuthProvider. Those callbacks sign in at once with an instant credential, store the id and
 * token when a code is sent, open EnterCode when auto-retrieval times out, or log a failure under
 * NumberSignUpErrors. After a successful sign-in, one read of users/<uid> picks MainActivity or
 * the pledge screen.
 */
package com.Valralio.valralio.Activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class LoginNumber : AppCompatActivity() {

    private lateinit var mAuth: FirebaseAuth

    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks

    /**
     * Set only in onCodeSent; onCodeAutoRetrievalTimeOut reads it, so that read relies on
     * onCodeSent having run first, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var storedVerificationId: String
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken

    /**
     * Runs when the activity comes back from a stopped state, such as returning from
     * SelectCountry, and shows whatever the companion code holds on the prefix button.
     */
    override fun onRestart() {
        super.onRestart()
        this.findViewById<Button>(R.id.Enter_Number_Code).text = code

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_phone_number)
        mAuth = FirebaseAuth.getInstance()
        mAuth.useAppLanguage()

        // This local shadows the companion code, so a fresh onCreate always shows "+1" whatever
        // the companion holds.
        val code = "+1"
        this.findViewById<Button>(R.id.Enter_Number_Code).text = code

        MainActivity().buttonEffect(findViewById<Button>(R.id.Continue))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Enter_Number_Code))

        this.findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }
        this.findViewById<Button>(R.id.Enter_Number_Code).setOnClickListener {
            var intent = Intent(this, SelectCountry::class.java)
            startActivity(intent)
        }
        this.findViewById<Button>(R.id.Continue).setOnClickListener {
            hideKeyboard(findViewById<EditText>(R.id.Enter_Number_Text))
            // The leading "" makes the two CharSequence texts join as a String; "+1" and "5551234"
            // give "+15551234".
            var user_cred = "" + findViewById<Button>(R.id.Enter_Number_Code).text + findViewById<EditText>(R.id.Enter_Number_Text).text
            // The length check counts the prefix too: "+1" plus "234" is 5 characters and is
            // rejected, while "+1" plus "2345" is 6 and goes on.
            if(user_cred.length > 5) {
                DOB.signIn = user_cred
                this.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.VISIBLE
                // Controls stay locked until a callback re-enables them: onVerificationFailed,
                // navigateToCode, navigatePledge or a failed sign-in.
                this.findViewById<Button>(R.id.Continue).isClickable = false
                this.findViewById<Button>(R.id.Enter_Number_Code).isClickable = false
                this.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = false
                this.findViewById<Button>(R.id.Back_Button).isClickable = false
                verify(user_cred)
            } else {
                var snackClass = ValralioConfiguration()
                snackClass.snackBar("Number is too short", findViewById<ConstraintLayout>(R.id.Enter_Number_View_ConstraintLayout))
            }
        }

        // Assigned after the listeners are set, but verify only reads it on a click, which comes
        // after onCreate returns, so the lateinit field is set by then.
        callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onCodeAutoRetrievalTimeOut(p0: String) {
                super.onCodeAutoRetrievalTimeOut(p0)
                // Fires once the 15-second timeout from verify runs out without an auto-retrieved
                // code, so the user goes on to type the code by hand.
                navigateToCode(storedVerificationId)
            }
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Instant or auto-retrieved verification skips the code screen and signs in
                // directly.
                signInWithPhoneAuthCredential(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                val errorID = UUID.randomUUID().toString()
                // Date is epoch seconds as a Double: Long division drops the milliseconds, so
                // 1000500 ms gives 1000, then + 0.01 makes 1000.01.
                val errorDetails = mapOf(
                        "Device" to getDeviceName(),
                        "Error" to e.localizedMessage,
                        "Number" to findViewById<EditText>(R.id.Enter_Number_Text).text.toString(),
                        "Date" to (System.currentTimeMillis()/1000 + 0.01),
                        "ID" to errorID,
                )


                // Each failure is written under its own random UUID key, so records never
                // overwrite each other.
                Firebase.database.reference.child("NumberSignUpErrors").child(errorID).setValue(errorDetails)

                suspiciousActivity()
                this@LoginNumber.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                this@LoginNumber.findViewById<Button>(R.id.Continue).isClickable = true
                this@LoginNumber.findViewById<Button>(R.id.Enter_Number_Code).isClickable = true
                this@LoginNumber.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = true
                this@LoginNumber.findViewById<Button>(R.id.Back_Button).isClickable = true
            }
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                storedVerificationId = verificationId
                resendToken = token
            }
        }
    }

    private fun verify(phoneNumber: String) {
        // The 15-second timeout bounds how long auto-retrieval is tried before
        // onCodeAutoRetrievalTimeOut; setActivity ties the flow to this activity.
        val options = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(15L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(callbacks)
                .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Reached for signed-in users whose record has no Active child; it clears the spinner and
     * unlocks the controls before leaving, so the screen is usable on return.
     */
    fun navigatePledge() {
        val intent = Intent(this, PledgeAgree::class.java)
        this@LoginNumber.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
        this@LoginNumber.findViewById<Button>(R.id.Continue).isClickable = true
        this@LoginNumber.findViewById<Button>(R.id.Enter_Number_Code).isClickable = true
        this@LoginNumber.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = true
        this@LoginNumber.findViewById<Button>(R.id.Back_Button).isClickable = true
        PledgeAgree.Email = true
        startActivity(intent)
    }

    companion object {
        var code = "+1"
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // With ?. followed by toString, a null current user turns into the text
                        // "null" instead of throwing.
                        val uid = mAuth.currentUser?.uid.toString()
                        val user = Firebase.database.reference.child("users")
                        val intent = Intent(this, MainActivity::class.java)

                        // Both flags are set before the read, so either branch below starts its
                        // next screen with them already true.
                        Help.Next = true
                        PledgeAgree.Email = true

                        user.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {

                                // Only the presence of an Active child counts; its value is never
                                // read.
                                if (snapshot.hasChild("Active")) {
                                    // Active Users
                                    startActivity(intent)
                                } else {
                                    navigatePledge()
                                }
                            }
                            // A cancelled read hides the spinner, says so and unlocks the
                            // controls.
                            override fun onCancelled(databaseError: DatabaseError) {
                                suspiciousActivity()
                                this@LoginNumber.findViewById<Button>(R.id.Continue).isClickable = true
                                this@LoginNumber.findViewById<Button>(R.id.Enter_Number_Code).isClickable = true
                                this@LoginNumber.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = true
                                this@LoginNumber.findViewById<Button>(R.id.Back_Button).isClickable = true
                            }
                        })

                    } else {
                        // In Case of error
                        this.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                        this@LoginNumber.findViewById<Button>(R.id.Continue).isClickable = true
                        this@LoginNumber.findViewById<Button>(R.id.Enter_Number_Code).isClickable = true
                        this@LoginNumber.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = true
                        this@LoginNumber.findViewById<Button>(R.id.Back_Button).isClickable = true

                        suspiciousActivity()

                        val errorID = UUID.randomUUID().toString()
                        val errorDetails = mapOf(
                                "Device" to getDeviceName(),
                                "Error" to task.exception.toString(),
                                "Number" to findViewById<EditText>(R.id.Enter_Number_Text).text.toString(),
                                "Date" to (System.currentTimeMillis()/1000 + 0.01),
                                "ID" to errorID,
                        )
                        Firebase.database.reference.child("NumberSignUpErrors").child(errorID).setValue(errorDetails)
                    }
                }
    }

    /**
     * Avoids doubling the maker name: maker "abc" with model "abc z9" gives "Abc z9", while maker
     * "abc" with model "z9" gives "Abc z9" from the joined text.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        if (model.startsWith(manufacturer, ignoreCase = true)) {
            return capitalize(model)
        } else {
            return capitalize("$manufacturer $model")
        }
    }

    /**
     * Only the first character changes, and only when it is lower case, using the default locale's
     * titlecase; null or empty input gives "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]
        return if (Character.isLowerCase(first)) {
            first.titlecase(Locale.getDefault()) + s.substring(1)
        } else {
            s
        }
    }

    /**
     * Hides the spinner and shows a generic message but leaves the controls locked; each caller
     * unlocks them itself.
     */
    fun suspiciousActivity() {
        this@LoginNumber.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
        var snackClass = ValralioConfiguration()
        snackClass.snackBar("Detecting suspicious activity. \nPlease try again later.", findViewById<ConstraintLayout>(R.id.Enter_Number_View_ConstraintLayout))
    }

    /**
     * Unlocks the controls before leaving, so they work again if the user comes back from
     * EnterCode.
     */
    fun navigateToCode(verification: String) {
        this@LoginNumber.findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
        this.findViewById<Button>(R.id.Continue).isClickable = true
        this.findViewById<Button>(R.id.Enter_Number_Code).isClickable = true
        this.findViewById<EditText>(R.id.Enter_Number_Text).isClickable = true
        this.findViewById<Button>(R.id.Back_Button).isClickable = true
        val intent = Intent(this, EnterCode::class.java)
        intent.putExtra("Get Verification Code", verification)
        // The number is built again from the current views rather than taken from the Continue
        // handler, so any change made to them since then is what gets passed on.
        var user_cred = "" + findViewById<Button>(R.id.Enter_Number_Code).text + findViewById<EditText>(R.id.Enter_Number_Text).text
        intent.putExtra("Get Phone Number", user_cred)
        startActivity(intent)
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager =
                view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the soft keyboard without any special hide options.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
