/*
 * Collects the user's email during sign-up. If the text field is empty or the address fails
 * validation, a snackbar appears on the EnterEmailID view and the screen stays open. If the
 * address is valid, the SwitchEmail state and the typed address are stored in DOB's shared fields,
 * and then Name is started.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R

class Email : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_email)
        var mainActivity: MainActivity = MainActivity()



        mainActivity.buttonEffect(findViewById<Button>(R.id.Back_Button_Email))

        findViewById<Button>(R.id.Back_Button_Email).setOnClickListener(){

            finish()
        }

        findViewById<Button>(R.id.Continue).setOnClickListener(){

            // The empty case is checked first, so it gets the plain "Invalid email" message
            // instead of one starting with an empty address.
            if (findViewById<EditText>(R.id.Enter_Email_Text).text.length == 0) {

                ValralioConfiguration().snackBar("Invalid email", findViewById(R.id.EnterEmailID))


            }else if(isEmailValid(findViewById<EditText>(R.id.Enter_Email_Text).text.toString())){

                var SwitchEmail = findViewById<Switch>(R.id.SwitchEmail).isChecked

                // Both DOB fields are assigned before Name starts. They carry the choice and the
                // address forward without passing any Intent extras.
                DOB.EmailSubscribe = SwitchEmail

                DOB.userEmail = findViewById<EditText>(R.id.Enter_Email_Text).text.toString();
                var next = Intent(this, Name::class.java)
                startActivity(next)
            }else{
                ValralioConfiguration().snackBar("${findViewById<EditText>(R.id.Enter_Email_Text).text
                        .toString()} is an invalid email", findViewById(R.id.EnterEmailID))
            }

        }

    }



    private fun isEmailValid(email: String): Boolean {
        return !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }


}
