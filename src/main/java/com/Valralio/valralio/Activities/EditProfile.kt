/*
 * Shows the Edit screen: a list of profile fields built by EditProfileAdapter, plus a back button
 * that closes the activity. The activity passes itself to the adapter as the click listener, so
 * every tapped row comes back here as its adapter position. onSendAppSettingsClickListener maps
 * that position to the screen that edits the field. Where one screen serves several fields, it
 * first sets that screen's shared Profile value on AboutMe, Habits or Politics. The numbers here
 * must match the positions EditProfileAdapter sends.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Valralio.valralio.R

class EditProfile : AppCompatActivity(), OnSendAppSettingsClickListener {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.edit_settings)



            // This instance is used only to call buttonEffect on the back button.
            val mainActivity = MainActivity()
            val backButton = findViewById<Button>(R.id.Back_Button)

            mainActivity.buttonEffect(backButton)
            findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter =
                EditProfileAdapter(this)
            findViewById<RecyclerView>(R.id.SettingsRecyclerView).layoutManager =
                LinearLayoutManager(this)
            // This tells RecyclerView that changes to the adapter's contents do not change the
            // list's own size.
            findViewById<RecyclerView>(R.id.SettingsRecyclerView).setHasFixedSize(true)
            findViewById<TextView>(R.id.Title).text = "Edit"
            // finish() closes this activity and returns to whichever screen started it.
            findViewById<Button>(R.id.Back_Button).setOnClickListener { finish() }
        }

    /**
     * Positions 2, 9 and 17 are headers in EditProfileAdapter with no click listener, so they
     * never arrive here, and any other unmatched value falls through the when and does nothing.
     * For example, tapping "Education Level" sends 13, which sets Habits.Profile to "Education"
     * and starts Habits.
     */
    override fun onSendAppSettingsClickListener(position: Int) {

        when(position){
            1->{
                // The Photos row opens PicturesSignup directly, without setting any shared value
                // first.
                val intent = Intent(this, PicturesSignup::class.java)
                startActivity(intent)
            }
            3->{
                // The field is assigned before startActivity, so it already holds "Bio" when
                // AboutMe is created. Every branch that sets a Profile value follows the same
                // order.
                AboutMe.Profile = "Bio"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            4->{
                AboutMe.Profile = "Interests"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            5->{
                // The Fun Prompts row opens FunPrompt with no shared value set.
                val intent = Intent(this, FunPrompt::class.java)
                startActivity(intent)
            }
            6->{
                // Habits serves several fields, including Children, Family, Education, Drinking,
                // Smoking and Drugs, and the string set here is the only thing that tells those
                // launches apart.
                Habits.Profile = "Children"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }
            7->{
                Habits.Profile = "Family"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }
            8->{
                AboutMe.Profile = "User First Name"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            10->{
                AboutMe.Profile = "Work"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            11->{
                AboutMe.Profile = "Job Title"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            12->{
                AboutMe.Profile = "School"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            13->{
                Habits.Profile = "Education"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }
            14->{
                AboutMe.Profile = "Religion"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
            15->{
                AboutMe.Profile = "Hometown"
                val intent = Intent(this, AboutMe::class.java)
                startActivity(intent)
            }
           16->{
               // Politics is reached only from this branch, yet its Profile is still set before
               // launch, like the other shared screens.
               Politics.Profile = "Politics"
               val intent = Intent(this, Politics::class.java)
               startActivity(intent)
            }
            18->{
                Habits.Profile = "Drinking"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }
            19->{
                Habits.Profile = "Smoking"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }
            20->{
                Habits.Profile = "Drugs"
                val intent = Intent(this, Habits::class.java)
                startActivity(intent)
            }

        }

    }
}
