/*
 * Shows a one-time preview of one user's profile, read from the node that
 * ValralioConfiguration().profileReference gives for the companion userID. The read callback fills
 * the name and age line, the location text and the verification icon directly. It then gathers
 * text sections into one ordered list of strings and photo URLs into another. Those lists feed
 * ProfileInputAdapter for the scrolling text rows and ProfilePictureAdapter for the photo pager,
 * and the circle indicator is bound last. While reading, it writes default values back to the same
 * node for a missing verification flag and for any missing or blank "Hidden" switch.
 */
package com.Valralio.valralio.Activities

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import me.relex.circleindicator.CircleIndicator3

/**
 * The profile is read once per onCreate, so changes made to the node while the screen is open do
 * not reach the views.
 */
class PreviewPersonalProfile : AppCompatActivity() {

    companion object {
        /**
         * The caller must set this before the activity starts. Being in the companion, it is
         * shared by every instance and keeps its last value across launches.
         */
        var userID = ""
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        //region ON CREATE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_profile)

        // Created only to reach buttonEffect, which is applied to the Back button on the next
        // lines.
        val mainActivity = MainActivity()

        val back = findViewById<Button>(R.id.Back)

        mainActivity.buttonEffect(back)

        // The same reference is used both for the read below and for the default values written
        // back inside the callback.
        val profileReference = ValralioConfiguration().profileReference(userID)

        // Filled inside the read callback, in the order of pictureArray, which becomes the page
        // order of the pager.
        val profilePictures = ArrayList<String>()

        // Paired sections add a heading entry followed by a value entry, while single-line
        // sections add one entry each; the order of the adds below is the row order on screen.
        val profileText = ArrayList<String?>()

        findViewById<Button>(R.id.Back).setOnClickListener {

            finish()

        }

        //region GET PROFILE
        profileReference.addListenerForSingleValueEvent(object : ValueEventListener {
            // A cancelled or failed read leaves every view at its layout default.
            override fun onCancelled(error: DatabaseError) {}

            // age() uses LocalDate and Period, which need API 26. This callback is marked to
            // require it, so older devices must not reach it.
            @RequiresApi(Build.VERSION_CODES.O)
            override fun onDataChange(snapshot: DataSnapshot) {
                //region NAME AND AGE
                val nameText = snapshot.child("User First Name").value as? String ?: ""

                //region AGE
                val dob = snapshot.child("DOB").value as? String ?: return

                val age = ValralioConfiguration().age(dob)
                ///endregion

                findViewById<TextView>(R.id.Name_Age).apply {

                    // With no first name stored, the line starts with the separator and shows only
                    // " | " followed by whatever age() returned for the DOB string.
                    text = "$nameText | $age"

                }
                //endregion

                //region LOCATION
                // A profile without a stored location shows no location text.
                val locationLat =
                    snapshot.child("UserLocation").child("Latitude").value.toString().toDoubleOrNull()
                val locationLongi =
                    snapshot.child("UserLocation").child("Longitude").value.toString().toDoubleOrNull()

                // Both coordinates must parse; if either fails, LocationText keeps its layout
                // text.
                if (locationLat != null && locationLongi != null) findViewById<TextView>(R.id.LocationText).apply {

                    text = ValralioConfiguration().location(
                        this@PreviewPersonalProfile,
                        locationLat,
                        locationLongi
                    )
                }
                //endregion

                //region VERIFICATION
                val verification = snapshot.child("ProfileVerified").value as? Boolean

                // Null covers both an absent flag and a value that is not a Boolean; in either
                // case false is written back, so later reads find a Boolean.
                if (verification == null) {

                    // This write goes to the profile's own node, like the "Hidden" defaults
                    // below.
                    ValralioConfiguration().profileReference(userID).child("ProfileVerified")
                        .setValue(false)

                    findViewById<ImageView>(R.id.VerificationIcon).apply {

                        setBackgroundResource(R.drawable.notverified)

                    }
                } else {

                    // Only a stored true shows the verified icon; false falls to the not-verified
                    // drawable.
                    if (verification == true) {

                        findViewById<ImageView>(R.id.VerificationIcon).apply {

                            setBackgroundResource(R.drawable.verified)

                        }

                    } else {

                        findViewById<ImageView>(R.id.VerificationIcon).apply {

                            setBackgroundResource(R.drawable.notverified)
                        }

                    }
                }
                //endregion

                //region ABOUT ME
                val aboutMe = String(Character.toChars(0x1F919))
                val aboutMeText = "About Me $aboutMe"

                val aboutMeBio = snapshot.child("Bio").value as? String

                // The null-safe isNotEmpty gives null when Bio is absent or not a String, false
                // when it is empty and true only for real text, so only true adds the heading and
                // bio pair.
                when (aboutMeBio?.isNotEmpty()) {

                    true -> {

                        //Add in "About Me" Title
                        profileText.add(aboutMeText)

                        //Add in user's 'About Me' bio
                        profileText.add(aboutMeBio)

                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region MY INTERESTS
                val myInterests = String(Character.toChars(0x1F60E))
                val addInterests = snapshot.child("Interests").value as? String
                val interestsText = "My Interests $myInterests"

                // Same three-way rule as the bio: only a non-empty Interests string adds its
                // heading and text.
                when (addInterests?.isNotEmpty()) {


                    true -> {

                        profileText.add(interestsText)

                        profileText.add(addInterests)

                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region PROMPT
                val addPrompt = snapshot.child("Prompt").child("Prompt").value as? String

                val promptAnswer =
                    snapshot.child("Prompt").child("Answer").value as? String

                // The section is skipped when there is no answer. The heading is the prompt text
                // plus the emoji.
                if (promptAnswer != null) {

                    //Skips a prompt without a question or without an answer
                    if (promptAnswer.isNotEmpty() && !addPrompt.isNullOrBlank()) {

                        val emoji = String(Character.toChars(0x1F606))
                        // The heading is the stored prompt question itself followed by the emoji,
                        // not a fixed title.
                        val myPromptEmoji = "$addPrompt $emoji"

                        profileText.add(myPromptEmoji)

                        profileText.add(promptAnswer)

                    }

                }
                //endregion

                //region CHILDREN
                var childrenToggle =
                    (snapshot.child("Children Hidden").value as? String)

                val addChildren = snapshot.child("Children").value as? String

                // A blank or absent switch is stored as "OFF" and treated as OFF for this read.
                // Any other value, such as "ON", leaves the when without a match and hides the
                // row. Family, Education, Politics, Drinking, Smoking and Drugs repeat this
                // pattern.
                if (childrenToggle.isNullOrBlank()) {

                    profileReference.child("Children Hidden").setValue("OFF")
                    childrenToggle = "OFF"
                }

                when (childrenToggle) {


                    "OFF" -> {

                        // Only null is skipped here, so an empty string still adds a row holding a
                        // space and the emoji.
                        if (addChildren != null) {
                            val emoji = String(Character.toChars(0x1F476))
                            profileText.add("$addChildren $emoji")

                        }

                    }

                }
                //endregion

                //region FAMILY
                var familyToggle =
                    (snapshot.child("Family Hidden").value as? String)

                val addFamily = snapshot.child("Family").value as? String

                if (familyToggle.isNullOrBlank()) {

                    profileReference.child("Family Hidden").setValue("OFF")
                    familyToggle = "OFF"
                }

                when (familyToggle) {

                    "OFF" -> {

                        // As with Children, only a null value skips the row when the switch is
                        // OFF.
                        if (addFamily != null) {

                            val emoji = String(Character.toChars(0x1F46A))

                            profileText.add("$addFamily $emoji")
                        }
                    }
                }
                //endregion

                //region WORK
                val addWork = snapshot.child("Work").value as? String
                // Work and Job Title each add one row with the same emoji, and only when their
                // text is non-empty.
                when (addWork?.isNotEmpty()) {
                    true -> {
                        val emoji = String(Character.toChars(0x1F4BC))

                        profileText.add("$addWork $emoji")
                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region JOB TITLE
                val addJobTitle = snapshot.child("Job Title").value as? String
                when (addJobTitle?.isNotEmpty()) {
                    true -> {
                        val emoji = String(Character.toChars(0x1F4BC))

                        profileText.add("$addJobTitle $emoji")
                    }
                    null -> {}
                    false -> {}
                }
                //endregion


                //region SCHOOL
                val addSchool = snapshot.child("School").value as? String
                // School follows the non-empty rule and has no hidden switch, unlike Education
                // below.
                when (addSchool?.isNotEmpty()) {
                    true -> {
                        val emoji = String(Character.toChars(0x1F3EB))
                        profileText.add("$addSchool $emoji")
                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region EDUCATION
                var addEducationToggle =
                    (snapshot.child("Education Hidden").value as? String)

                val addEducation = snapshot.child("Education").value as? String

                if (addEducationToggle.isNullOrBlank()) {

                    profileReference.child("Education Hidden").setValue("OFF")
                    addEducationToggle = "OFF"
                }

                when (addEducationToggle) {


                    "OFF" -> {

                        // As with Children and Family, only a null value skips the row when the
                        // switch is OFF.
                        if (addEducation != null) {
                            val emoji = String(Character.toChars(0x1F393))

                            profileText.add("$addEducation $emoji")

                        }

                    }

                }
                //endregion


                //region RELIGION
                val addReligion = snapshot.child("Religion").value as? String
                // Religion and Hometown each add one row only when their text is non-empty;
                // neither has a hidden switch.
                when (addReligion?.isNotEmpty()) {
                    true -> {
                        val emoji = String(Character.toChars(0x1F64F))

                        profileText.add("$addReligion $emoji")
                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region HOMETOWN
                val addHometown = snapshot.child("Hometown").value as? String
                when (addHometown?.isNotEmpty()) {
                    true -> {
                        val emoji = String(Character.toChars(0x1F3E0))

                        profileText.add("$addHometown $emoji")
                    }
                    null -> {}
                    false -> {}
                }
                //endregion

                //region POLITICS
                var politicsToggle =
                    (snapshot.child("Politics Hidden").value as? String)

                val addPolitics = snapshot.child("Politics").value as? String

                if (politicsToggle.isNullOrBlank()) {

                    profileReference.child("Politics Hidden").setValue("OFF")
                    politicsToggle = "OFF"
                }

                when (politicsToggle) {


                    "OFF" -> {

                        // As with Children and Family, only a null value skips the row when the
                        // switch is OFF.
                        if (addPolitics != null) {
                            val emoji = String(Character.toChars(0x1F5F3))

                            profileText.add("$addPolitics $emoji")

                        }

                    }

                }
                //endregion

                //region DRINKING
                var drinkingToggle =
                    (snapshot.child("Drinking Hidden").value as? String)

                val addDrinking = snapshot.child("Drinking").value as? String

                if (drinkingToggle.isNullOrBlank()) {

                    profileReference.child("Drinking Hidden").setValue("OFF")
                    drinkingToggle = "OFF"
                }

                when (drinkingToggle) {


                    "OFF" -> {

                        // As with Children and Family, only a null value skips the row when the
                        // switch is OFF.
                        if (addDrinking != null) {
                            val emoji = String(Character.toChars(0x1F377))

                            profileText.add("$addDrinking $emoji")

                        }

                    }

                }
//endregion

                //region SMOKING
                var smokingToggle =
                    (snapshot.child("Smoking Hidden").value as? String)

                val addSmoking = snapshot.child("Smoking").value as? String

                if (smokingToggle.isNullOrBlank()) {

                    profileReference.child("Smoking Hidden").setValue("OFF")
                    smokingToggle = "OFF"
                }

                when (smokingToggle) {


                    "OFF" -> {

                        // As with Children and Family, only a null value skips the row when the
                        // switch is OFF.
                        if (addSmoking != null) {
                            val emoji = String(Character.toChars(0x1F6AC))

                            profileText.add("$addSmoking $emoji")

                        }

                    }

                }
                //endregion


                //region DRUGS
                var drugsToggle =
                    (snapshot.child("Drugs Hidden").value as? String)

                val addDrugs = snapshot.child("Drugs").value as? String

                if (drugsToggle.isNullOrBlank()) {

                    profileReference.child("Drugs Hidden").setValue("OFF")
                    drugsToggle = "OFF"
                }

                when (drugsToggle) {


                    "OFF" -> {

                        // As with Children and Family, only a null value skips the row when the
                        // switch is OFF.
                        if (addDrugs != null) {
                            val emoji = String(Character.toChars(0x1F33F))

                            profileText.add("$addDrugs $emoji")
                        }
                    }
                }
                //endregion

                //region UPLOADED PROFILE PICTURES
                /*
                This checks the photos directory and retrieves the photo URLs that exist and shows them in
                the Profile Picture View
                 */
                val pictureArray = ValralioConfiguration().pictureArray

                // IDs are visited in pictureArray order. An ID whose URL is missing or not a
                // String adds nothing, so the pages stay contiguous: if only the first and third
                // IDs hold URLs, the pager shows two pages.
                pictureArray.forEach {
                    //Get the photo entry for this ID
                    val currentPhoto = snapshot.child("Photos").child(it)

                    //If the specific index is null, skip that iteration
                    val currentPhotoURL = currentPhoto.child("URL").value as? String
                        ?: return@forEach

                    //Add profile picture to array
                    profilePictures.add(currentPhotoURL)

                }

                //Populate the profile picture view with all of the pictures
                val profilePictureAdapter = ProfilePictureAdapter(profilePictures)

                // The adapter is built only after the loop, so it receives the complete URL list.
                findViewById<ViewPager2>(R.id.ProfilePictures).apply {

                    this.adapter = profilePictureAdapter

                }
                //endregion

                //region POPULATE PROFILE WITH REAL DATA
                val layoutManager = LinearLayoutManager(applicationContext)

                findViewById<RecyclerView>(R.id.ProfileRecyclerView).apply {

                    this.layoutManager = layoutManager

                }

                // The row list does not change after the adapter is set, which matches the
                // fixed-size hint.
                findViewById<RecyclerView>(R.id.ProfileRecyclerView).setHasFixedSize(true)

                // Every section has been added above within this callback, so the adapter receives
                // the finished list in display order.
                val adapter = ProfileInputAdapter(profileText)

                findViewById<RecyclerView>(R.id.ProfileRecyclerView).apply {

                    this.adapter = adapter

                }

                findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).apply {

                    // This runs after the pager's adapter is set, so the indicator is bound to a
                    // pager that already holds its pages.
                    this.setViewPager(this@PreviewPersonalProfile.findViewById(R.id.ProfilePictures))

                }

                //endregion
            }
        })
        //endregion
    }
    //endregion

}
