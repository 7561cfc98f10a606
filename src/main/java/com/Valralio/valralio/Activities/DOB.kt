/*
 * Collects a birth date from three spinners, confirms it in a dialog, and then writes a new user
 * record built from the companion object's fields plus fixed starting values. The month spinner's
 * listener swaps the day spinner's adapter so that the day list matches the chosen month. The
 * Continue handler reads all three spinners, computes the age in whole years, and builds both
 * record variants and an age-range map. The dialog's Correct button picks a variant by age. At 18
 * or older it saves the active record and moves on to PicturesSignup; younger users get the
 * inactive record and Banned, each after a one-second progress display.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class DOB: AppCompatActivity(){

    /**
     * Static fields read by the Continue handler when the record maps are built; whatever they
     * hold at that moment is saved, and they keep their values across instances of this activity.
     */
    companion object{

        var userEmail:String = ""
        /**
         * Saved as "Email Subscription", so a user record says subscribed unless this was set to
         * false beforehand.
         */
        var EmailSubscribe:Boolean = true
        var userName:String = ""
        var userGender:String = ""
        var userEthnicity:String = ""
        var preferenceGender:String = ""
        var preferenceEthnicity:String = ""
        var signIn:String = ""

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.enter_birthday)
        // A MainActivity instance is created here only to reuse its buttonEffect on the back
        // button.
        var main = MainActivity()

        var backButton:Button

        backButton = findViewById(R.id.Back_Button)
        main.buttonEffect(backButton)
        var back = findViewById<Button>(R.id.Back_Button)
        back.setOnClickListener{
            finish()
        }


        // The ranges below are end-exclusive, so days28 holds 1–28, days29 holds 1–30 and days30
        // holds 1–31.
        var days28 = ArrayList<Int>()
        var days29= ArrayList<Int>()
        var days30= ArrayList<Int>()

        // The device calendar's current year; it is the newest selectable year and the upper end
        // of the year list.
        var year = Calendar.getInstance()[Calendar.YEAR]
        for(x in 1 until 29) {
            days28.add(x)
        }
        for (y in 1 until 31){
            days29.add(y)
        }
        for (u in 1 until 32){
            days30.add(u)
        }
        var months = arrayListOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

        var years = ArrayList<Int>()

        // Selectable birth years: the last hundred years up to the current one
        for(calandarYear in year - 100..year){
            years.add(calandarYear)
        }
        var arrayOneAdapter = ArrayAdapter<Int>(this, R.layout.support_simple_spinner_dropdown_item, days28)
        var arrayTwoAdapter = ArrayAdapter<Int>(this, R.layout.support_simple_spinner_dropdown_item, days29)
        var arrayThreeAdapter = ArrayAdapter<Int>(this, R.layout.support_simple_spinner_dropdown_item, days30)
        // Reversed so the year spinner lists the current year first and year - 100 last, 101
        // entries in all.
        var arrayFourAdapter = ArrayAdapter<Int>(this, R.layout.support_simple_spinner_dropdown_item, years.reversed())
        var arrayFiveAdapter = ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, months)

        arrayFourAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.yearID).adapter = arrayFourAdapter

        arrayFiveAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.monthID).adapter = arrayFiveAdapter

        // The day spinner gets its adapter only here, so its contents follow the selected month
        // index; the year spinner has no listener, so the day list never depends on the year.
        findViewById<Spinner>(R.id.monthID).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {

                // Position is the index into months: 0 and 2, 4, 6, 7, 9, 11 get days 1–31, 1
                // (February) gets 1–28 in every year, and the rest (3, 5, 8, 10) get 1–30.
                if (position == 0) {
                    findViewById<Spinner>(R.id.dayID).adapter = arrayThreeAdapter
                } else if (position ==1) {
                    findViewById<Spinner>(R.id.dayID).adapter = arrayOneAdapter
                } else if (position ==2 || position ==4 || position ==6 || position ==7 || position ==9 || position ==11){
                    findViewById<Spinner>(R.id.dayID).adapter = arrayThreeAdapter
                }else{
                    findViewById<Spinner>(R.id.dayID).adapter = arrayTwoAdapter
                }

            }
            override fun onNothingSelected(parentView: AdapterView<*>?) {}
        }

        var continueSignup = findViewById<Button>(R.id.Continue)

        continueSignup.setOnClickListener {
            var monthName = findViewById<Spinner>(R.id.monthID).selectedItem.toString()
            var monthsInt = findViewById<Spinner>(R.id.monthID).selectedItem.toString()
            // The month name is mapped back to its zero-based index in months, then shifted to
            // 1–12; for example "March" gives 2 and then monthTrue 3.
            monthsInt = months.indexOf(monthsInt).toString()
            var month = monthsInt.toInt()
            var monthTrue = month+1
            var days = findViewById<Spinner>(R.id.dayID).selectedItem.toString()
            var year = findViewById<Spinner>(R.id.yearID).selectedItem.toString()


            var birthday = LocalDate.of(year.toInt(), monthTrue, days.toInt())
            var today = LocalDate.now()

            // Period.between counts only whole years, so a birthday not yet reached this year
            // gives one year less than the plain difference of the two years.
            var ageYear = Period.between(birthday, today).getYears()

            var dialog = AlertDialog.Builder(this)
            dialog.setTitle("Is this your correct birthday?")
            dialog.setMessage("$monthName $days $year")
            dialog.setIcon(R.drawable.konjologo)

            // The saved DOB is month/day/year with the 1-based month and no zero padding, so March
            // 5 becomes "3/5/" followed by the four-digit year.
            var oneDOB = "$monthTrue/$days/$year"

            val current = LocalDateTime.now()

            // Today's date as a two-digit day and month and a four-digit year joined by dots,
            // saved as "Last Time Used".
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            val formatted = current.format(formatter)

            // Record for users aged 18 or over; apart from the companion fields, the DOB and
            // today's date, every entry is a fixed starting value such as the counters and the
            // "OFF" hidden flags.
            var user = mapOf(
                "UserID" to ValralioConfiguration().userID,
                "Email" to userEmail,
                "Email Subscription" to EmailSubscribe,
                "User First Name" to userName,
                "Number" to signIn,
                "Gender" to userGender,
                "Gender Preference" to preferenceGender,
                "Incognito" to "False",
                "Distance" to 1000,
                "User Preference Ethnicity" to preferenceEthnicity,
                "User Ethnicity" to userEthnicity,
                "DOB" to oneDOB,
                "Education Hidden" to "OFF",
                "Politics Hidden" to "OFF",
                "Drinking Hidden" to "OFF",
                "Smoking Hidden" to "OFF",
                "Drugs Hidden" to "OFF",
                "Family Hidden" to "OFF",
                "Children Hidden" to "OFF",
                "Profiles Left" to 10,
                "Konjos Left" to 1,
                "UserPassesLeft" to 10,
                "Reports" to 1,
                "ProfileVerified" to false,
                "Free Valralio" to false,
                "Purchased Profiles Left" to 0,
                "Purchased Konjos Left" to 0,
                "Last Time Used" to formatted,
                "Token" to "",
                "Active" to "true"
            )
            // Record for users under 18; it matches user key for key except "Active" is "false",
            // so both maps need the same change whenever a key is added or altered.
            var userOneConfig = mapOf(
                "UserID" to ValralioConfiguration().userID,
                "Email" to userEmail,
                "Email Subscription" to EmailSubscribe,
                "User First Name" to userName,
                "Number" to signIn,
                "Gender" to userGender,
                "Gender Preference" to preferenceGender,
                "Incognito" to "False",
                "Distance" to 1000,
                "User Preference Ethnicity" to preferenceEthnicity,
                "User Ethnicity" to userEthnicity,
                "DOB" to oneDOB,
                "Education Hidden" to "OFF",
                "Politics Hidden" to "OFF",
                "Drinking Hidden" to "OFF",
                "Smoking Hidden" to "OFF",
                "Drugs Hidden" to "OFF",
                "Family Hidden" to "OFF",
                "Children Hidden" to "OFF",
                "Profiles Left" to 10,
                "Konjos Left" to 1,
                "UserPassesLeft" to 10,
                "Reports" to 1,
                "ProfileVerified" to false,
                "Free Valralio" to false,
                "Purchased Profiles Left" to 0,
                "Purchased Konjos Left" to 0,
                "Last Time Used" to formatted,
                "Token" to "",
                "Active" to "false"
            )

            // The range spans four years either side of the age, with the minimum held at 18 below
            // age 22: age 30 gives 26–34, age 19 gives 18–23, and age 16 gives 18–20.
            val minNumber = ageYear - 4
            val maxNumber = ageYear + 4

            val ageRange = mapOf(
                "Minumum" to if (ageYear >= 22){
                    minNumber
                } else {
                    18
                },
                "Maximum" to maxNumber
            )

            // Both next-screen intents are built up front; the Correct handler starts only one of
            // them.
            var i = Intent(this, Banned::class.java)
            var pictureSetup = Intent(this, PicturesSignup::class.java)

            dialog.setPositiveButton("Correct"){dialog, which ->
                findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.VISIBLE
                // ageYear > 17 means at least 18 whole years; both branches do the same writes in
                // the same order and differ only in which map is saved and which screen follows.
                if (ageYear > 17){
                    ValralioConfiguration().userReference.setValue(user)
                    ValralioConfiguration().userReference.child("Age").setValue(ageRange)
                    MyFirebaseMessagingService().uploadToken()
                    // The progress indicator stays up for one second before navigating. The
                    // TimerTask runs off the main thread, so view and activity calls go through
                    // runOnUiThread; the timer is cancelled from its one task, so its thread ends.
                    val timer = Timer()
                    timer.schedule(object: TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread(Runnable {

                                findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                                // Clearing the task together with a new task leaves the next
                                // screen alone on the back stack, so Back cannot return to the
                                // signup screens; the zero transition below switches without
                                // animation.
                                pictureSetup.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(pictureSetup)
                                overridePendingTransition(0, 0)
                            })
                        }
                    }, 1000)
                } else {
                    // Under-18 path: the inactive userOneConfig and the same age range are saved,
                    // and after the same one-second delay the user goes to Banned with the back
                    // stack cleared.
                    ValralioConfiguration().userReference.setValue(userOneConfig)
                    ValralioConfiguration().userReference.child("Age").setValue(ageRange)
                    MyFirebaseMessagingService().uploadToken()
                    val timer = Timer()
                    timer.schedule(object: TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread(Runnable {

                                findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(i)
                                overridePendingTransition(0, 0)
                            })
                        }
                    }, 1000)
                }
            }
            // Cancel only closes the dialog; nothing is saved, and the spinners can be changed
            // before Continue is pressed again.
            dialog.setNegativeButton("Cancel"){dialog, which ->
                dialog.dismiss()
            }
            // Each Continue tap builds and shows a fresh dialog holding the values read at that
            // tap.
            var newDialog = dialog.create()
            newDialog.show()

        }

    }



}
