/*
 * Shows the pledge screen, steered by three static flags read in onCreate. Hidden hides the agree
 * button and personalises the text with the user's first name. Email decides whether agree opens
 * the Email screen or the Name screen. FromSettings is only cleared here. Hidden and FromSettings
 * are reset as soon as they are read, while Email keeps its value.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PledgeAgree : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pledge)
        val maniA = MainActivity()
        val backB = findViewById<Button>(R.id.Back_Button)
        maniA.buttonEffect(backB)
        backB.setOnClickListener { finish() }

        if (Hidden == true){
            findViewById<Button>(R.id.agree).visibility=Button.GONE
            // Reset at once, so the next time this screen opens it shows the agree button unless
            // Hidden is set to true again.
            Hidden = false
            val pReference = ValralioConfiguration().userReference
            pReference.addListenerForSingleValueEvent(object: ValueEventListener{
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    // The text is only personalised when the user node has the AboutMe.Profile
                    // child and a String first name; otherwise the layout's text stays.
                    if(p0.hasChild(AboutMe.Profile)){
                        val name = p0.child("User First Name").value as? String ?: return
                        val pledgeText = findViewById<TextView>(R.id.PledgeText)
                        // Non-breaking spaces keep "my partner to" on one line, and the two line
                        // separators leave a blank line before the closing sentence. For example,
                        // the name "Ana" gives "I Ana, promise…".
                        val defaultPledge = "I " + name + ", promise myself and my\u00A0partner\u00A0to maintain a relationship that is based on respect, equality, trust and honest communication. I will value my partner\u2019s boundaries online and behind closed doors. I will never engage in any type of abuse — physical, emotional, sexual, financial or digital. If I witness someone experiencing abuse, I pledge to help them by saying something, modeling healthy communication and connecting them to resources." +
                                System.getProperty("line.separator") +
                                System.getProperty("line.separator") +
                                "I pledge to remember, demonstrate and promote the fact that love is respect."
                        pledgeText.setText(defaultPledge)
                    }
                }

            })

        }

        if (FromSettings == true) {
            FromSettings = false
        }

        findViewById<Button>(R.id.agree).setOnClickListener {
            if (Email == true){
                // Inside this class, Email refers to the companion flag, so the activity class is
                // written with its full package name.
                val intent = Intent(this, com.Valralio.valralio.Activities.Email::class.java)
                startActivity(intent)
            }else {
                val intent = Intent(this, Name::class.java)
                startActivity(intent)
            }
        }


    }

    /**
     * These flags are shared by every instance and live until the process ends, so a flag set for
     * one opening stays set until code resets it.
     */
    companion object{
        var Hidden: Boolean = false
        var Email: Boolean = false
        var FromSettings: Boolean = false
    }
}
