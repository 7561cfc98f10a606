/*
 * Shows the account settings list and turns row taps into navigation. It fills a RecyclerView with
 * EditSettingsAdapter and passes itself as that adapter's click listener. The adapter reports taps
 * back to onSendAppSettingsClickListener as a row position, and that method maps each position to
 * a screen, a browser page or a sign-out. Some branches first set a field on the target activity,
 * such as AboutMe.Profile or Premium.loginPremium, and only then start it.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.Valralio.valralio.R
import com.google.firebase.auth.FirebaseAuth

class EditSettings : AppCompatActivity(), OnSendAppSettingsClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_settings)

        var mainActivity: MainActivity = MainActivity()
        mainActivity.buttonEffect(findViewById<Button>(R.id.Back_Button))


        // The adapter gets this activity as its OnSendAppSettingsClickListener, so any tap on a
        // row comes back here as that row's position.
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter = EditSettingsAdapter(this)

        findViewById<RecyclerView>(R.id.SettingsRecyclerView).layoutManager = LinearLayoutManager(this)

        // The adapter always reports 20 rows, so the list's size never changes.
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).setHasFixedSize(true)

        findViewById<TextView>(R.id.Title).setText("Account")

        findViewById<Button>(R.id.Back_Button).setOnClickListener(){

            finish()
        }



    }

    override fun onSendAppSettingsClickListener(position: Int) {


        // The numbers here must match the row positions set in
        // EditSettingsAdapter.onBindViewHolder. Header rows and rows with no branch, such as 0, 2,
        // 3 or 5, fall through and do nothing.
        when (position) {
            //Notification Settings
            1 ->    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.Valralio.valralio")))
            //Delete Account
            19 -> {
                var next = Intent(this, DeleteAccount::class.java)

                startActivity(next)
            }

            6 -> {

                // AboutMe serves both position 6 ("Email") and position 15 ("Feedback"). Profile
                // is a shared field, so it has to be assigned before startActivity for the new
                // screen to see the right value.
                AboutMe.Profile = "Email"
                var next = Intent(this, AboutMe::class.java)
                startActivity(next)
            }

            15 -> {
                AboutMe.Profile = "Feedback"
                var next = Intent(this, AboutMe::class.java)
                startActivity(next)
            }

            16 -> {
                var next = Intent(this, Help::class.java)
                startActivity(next)

            }

            //Log out
            18 -> {

                var next = Intent(this, LoginPage::class.java)
                // Signs out before the login screen starts. The flags on the next line clear the
                // whole task, so Back from LoginPage cannot return to this or any earlier
                // signed-in screen.
                FirebaseAuth.getInstance().signOut();
                next.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(next)
                // Passing zero for both animations turns off the transition into the login screen.
                overridePendingTransition(0, 0)

            }
            //Premium
            8 -> {

                // Premium, PledgeAgree and VerificationClass each get a flag set just before they
                // are started, following the same pattern as AboutMe.Profile.
                Premium.loginPremium = false
                var next = Intent(this, Premium::class.java)

                startActivity(next)


            }

            //Pledge
            9 -> {

                PledgeAgree.Hidden = true
                var next = Intent(this, PledgeAgree::class.java)

                startActivity(next)


            }

            //VerificationClass
            10 -> {

                VerificationClass.Next = false
                var next = Intent(this, VerificationClass::class.java)

                startActivity(next)


            }

            //Terms
            13 -> {

                // Positions 13 and 12 hand a web address to whatever app handles ACTION_VIEW, so
                // the page opens outside this app.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms/"))

                startActivity(browserIntent)

            }

            //Privacy
            12 -> {

            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy/"))

                startActivity(browserIntent)

        }

        }

    }
}
