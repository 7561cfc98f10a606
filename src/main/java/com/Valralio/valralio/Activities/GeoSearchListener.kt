/*
 * Filters the users returned by a GeoFire location query into a list of candidate ids for the
 * matching screen. Each key that enters holds a candidate's id, birth date, preferences and
 * reported traits. onKeyEntered checks these against this user's age range, ethnicity and gender
 * settings, and against the lists in the given user snapshot. It adds each id that passes to the
 * shared userKeys list and counts every key in total. When the query is ready, or fails, the list
 * is shuffled and handed to PersonallyLikedListener through a one-time read of this user's
 * "Personally Liked" node.
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Config.ValralioConfiguration
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import kotlin.jvm.internal.Ref

class GeoSearchListener (val userAgeMax: Long, val userAgeMin: Long, val userEthnicityPreference: String, val userEthnicity: String
                         , val userGenderPreference: String, val userGender: String, val snapshot: DataSnapshot, val userKeys: MutableList<String>, val total : Ref.IntRef
                         , val view : MatchingView)
    : GeoQueryEventListener {

    // A failed search goes on with the keys found so far, so the screen does not wait forever.
    override fun onGeoQueryError(error: DatabaseError) {
        onGeoQueryReady()
    }

    // Key format: id*dob*ethnicityPreference*genderPreference*ethnicity*gender, as GeofireUpdateBatch
    // writes it
    override fun onKeyEntered(key: String, location: GeoLocation) {
        val userKey = key.split("*")[0]
        val dob = key.split("*")[1]
        val dateFormat = SimpleDateFormat("mm-dd-yy")
        val date = dateFormat.parse(dob)
        val newDateFormat = SimpleDateFormat("mm-dd-yyyy")
        val date2 = newDateFormat.format(date!!)
        val dates = date2.split("-")
        val month = dates[0]
        val day = dates[1]
        val year = dates[2]
        val startDate = LocalDate.of(year.toInt(), month.toInt(), day.toInt())
        val endDate = LocalDate.now()
        // Period.between counts only completed years, so a candidate whose thirtieth birthday is
        // tomorrow still counts as 29.
        val period = Period.between(startDate, endDate)
        val actualAge = period.years.toLong()
        val requiredEthnicity = key.split("*")[2]
        val requiredGender = key.split("*")[3]
        val reportedEthnicity = key.split("*")[4]
        val reportedGender = key.split("*")[5]
        var goodData = true
        // Both bounds are inclusive. With a minimum of 18 and a maximum of 30, ages 18 and 30
        // pass, while 17 and 31 fail.
        if (actualAge > userAgeMax || actualAge < userAgeMin) {
            goodData = false
        }
        // The candidate's reported ethnicity must equal this user's preference unless this user
        // accepts "Both".
        if (reportedEthnicity != userEthnicityPreference && userEthnicityPreference != "Both") {
            goodData = false
        }
        // This is the reverse check: the candidate's preference must equal this user's ethnicity,
        // unless the candidate accepts "Both".
        if (requiredEthnicity != userEthnicity && requiredEthnicity != "Both") {
            goodData = false
        }
        // Gender has no "Both" case, so the candidate's gender must exactly equal this user's
        // preference, and the reverse must also hold.
        if (reportedGender != userGenderPreference) {
            goodData = false
        }
        if (requiredGender != userGender) {
            goodData = false
        }
        // The candidate is dropped if this user's snapshot already has the id as a child under
        // Blocked, Passes, Likes or Matches.
        if (snapshot.child("User Blocked").hasChild(userKey)) {
            goodData = false
        }
        if (snapshot.child("User Passes").hasChild(userKey)) {
            goodData = false
        }
        if (snapshot.child("User Likes").hasChild(userKey)) {
            goodData = false
        }
        if (snapshot.child("Matches").hasChild(userKey)) {
            goodData = false
        }
        // Removes this user's own id from the results.
        if (userKey == ValralioConfiguration().userID) {
            goodData = false
        }
        if (goodData) {
            userKeys.add(userKey)
        }
        // total grows for every key that enters, whether or not the key is kept.
        total.element += 1
    }

    override fun onKeyExited(key: String) {}

    override fun onKeyMoved(key: String, location: GeoLocation) {}

    override fun onGeoQueryReady() {
        // The list is shuffled so that candidates in the batch do not follow the order in which
        // the query returned them.
        userKeys.shuffle()
        val personallyLikedReference: DatabaseReference = ValralioConfiguration().userReference.child("Personally Liked")
        personallyLikedReference.addListenerForSingleValueEvent(
            PersonallyLikedListener(userKeys, view)
        )
    }
}
