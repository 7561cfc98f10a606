/*
 * Collects a first name. If the name is long enough, it is kept in DOB's static userName field and
 * UserGender opens; otherwise the screen stays as it is.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R

class Name : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_first_name)
        val maniA = MainActivity()
        val backB = findViewById<Button>(R.id.Back_Button)
        maniA.buttonEffect(backB)
        backB.setOnClickListener { finish() }

        findViewById<Button>(R.id.Continue).setOnClickListener{
            val first = findViewById<EditText>(R.id.Name_Input).text.length
            // Needs at least two characters, with no trimming: "Al" passes, "A" does nothing, and
            // two spaces also pass.
            if (first > 1) {
                DOB.userName = findViewById<EditText>(R.id.Name_Input).text.toString()
                val intent = Intent(this, UserGender::class.java)
                startActivity(intent)

            }
        }

    }
}
