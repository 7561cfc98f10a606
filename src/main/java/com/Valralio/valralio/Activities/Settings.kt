/*
 * Builds the profile hub. It fills in a greeting and a profile thumbnail from one read of the
 * current user's database node, and wires buttons that open the edit, settings, preferences,
 * preview, rewards and premium screens. settingLayout() runs in onCreate and again in onRestart,
 * so changes made on those screens appear when the user returns.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class Settings : AppCompatActivity()
{
    override fun onRestart()
    {
        super.onRestart()
        settingLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        MainActivity().buttonEffect(findViewById(R.id.FirstPhoto))
        MainActivity().buttonEffect(findViewById(R.id.EditButton))
        MainActivity().buttonEffect(findViewById(R.id.SettingButton))
        MainActivity().buttonEffect(findViewById(R.id.PreferencesButton))
        MainActivity().buttonEffect(findViewById(R.id.PreviewButton))
        MainActivity().buttonEffect(findViewById(R.id.BackToMain))
        MainActivity().buttonEffect(findViewById(R.id.RewardsMediaButton))
        MainActivity().buttonEffect(findViewById(R.id.PremiumButton))

        settingLayout()
        findViewById<Button>(R.id.RewardsMediaButton).setOnClickListener {startActivity(Intent(this, RewardsMedia::class.java))}
        findViewById<Button>(R.id.BackToMain).setOnClickListener {

            val newIntent = Intent(this, MatchingView::class.java)
            // NEW_TASK together with CLEAR_TASK discards the current back stack, so MatchingView
            // becomes its only entry. NO_ANIMATION plus overridePendingTransition(0, 0) suppress
            // the switch animation.
            newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(newIntent)
            overridePendingTransition(0, 0)
        }

        findViewById<ImageButton>(R.id.FirstPhoto).setOnClickListener {startActivity(Intent(this, PicturesSignup::class.java))}
        findViewById<ImageButton>(R.id.SettingButton).setOnClickListener {startActivity(Intent(this, EditSettings::class.java))}
        findViewById<ImageButton>(R.id.PreferencesButton).setOnClickListener {startActivity(Intent(this, EditPreferences::class.java))}
        findViewById<ImageButton>(R.id.EditButton).setOnClickListener {startActivity(Intent(this, EditProfile::class.java))}

        findViewById<ImageButton>(R.id.PreviewButton).setOnClickListener {
            // The preview screen reads this static field, so it is set before the activity is
            // started.
            PreviewPersonalProfile.userID = ValralioConfiguration().userID
            startActivity(Intent(this, PreviewPersonalProfile::class.java))
        }

        findViewById<Button>(R.id.PremiumButton).setOnClickListener {startActivity(Intent(this, Premium::class.java))}
    }

    private fun settingLayout()
    {
        // This is a single read, not a live listener, so the screen only updates when this method
        // runs again.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener
        {
            override fun onDataChange(snapshot: DataSnapshot): Unit = with (snapshot)
            {
                (child("User First Name").value as? String)?.run {
                    // This only runs when the first-name child is a String; otherwise the layout's
                    // text stays. toChars turns code point 0x1F33B into a surrogate pair because
                    // it lies above 0xFFFF.
                    findViewById<TextView>(R.id.UserName).text = "Welcome $this ${String(Character.toChars(0x1F33B))}"
                }

                // With no Photos child, the camera icon is shown. Otherwise the keys in
                // pictureArray are tried in order, and the first whose Photos/key/URL value is a
                // String is loaded. If none matches, the button image stays as it was.
                if (!this.hasChild("Photos")) {findViewById<ImageButton>(R.id.FirstPhoto).setImageResource(R.drawable.camera)}
                else { ValralioConfiguration().pictureArray
                            .firstNotNullOfOrNull {(child("Photos").child(it).child("URL").value) as? String}
                            ?.run {if (isValidGlideContext(this@Settings)) {
                                // The load is guarded by isValidGlideContext(this@Settings), and
                                // circleCrop() draws the image as a circle.
                                Glide.with(this@Settings).load(this).circleCrop().into(findViewById<ImageButton>(R.id.FirstPhoto))
                            }
                }
            }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
