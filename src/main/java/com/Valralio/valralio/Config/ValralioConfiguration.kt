package com.Valralio.valralio.Config

import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.Valralio.valralio.Activities.FcmPush
import com.Valralio.valralio.Activities.MatchingView
import com.Valralio.valralio.Activities.userBatchKeys
import com.Valralio.valralio.R
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.util.Locale
import java.util.UUID

/**
 * Only an Activity can be destroyed or finishing; any other Context always counts as valid.
 */
fun isValidGlideContext(context: Context): Boolean {
    return if (context is Activity) {
        !context.isDestroyed && !context.isFinishing
    } else {
        true
    }
}

/**
 * API keys Variables
 */
class ValralioConfiguration {
    val updateVersion = "Update Version Android 28"
    val currentVersion = "Version Android 28"
    /**
     * With no signed-in user, null.toString() gives the literal "null", and every reference below
     * points at users/null.
     */
    val userID: String = FirebaseAuth.getInstance().currentUser?.uid.toString()
    val userReference = Firebase.database.reference.child("users").child(userID)
    val serverKeyReference = Firebase.database.reference.child("serverKey")
    val googleApiKeyReference = Firebase.database.reference.child("googleApiKey")
    /**
     * Six picture slot names, in order.
     */
    val pictureArray = listOf("First", "Second", "Third", "Fourth", "Fifth", "Sixth")

    /**
     * Create a match between two users
     *
     * @param match (String): The ID of the second user to the match
     * @param likeOrValralio (Boolean): Whether we run a like or valralio match
     */
    fun createMatch(match: String, likeOrValralio: Boolean) {

        val otherUserReference = Firebase.database.reference
            .child("users").child(match)

        /**
         * Get the push ID for the other user
         *
         * @param otherToken (String?): The the push ID for the other user
         */
        otherUserReference.child("Token").addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(otherToken: DataSnapshot) {

                val chatRoomReference = Firebase.database.reference.child("Chat Room")

                val chatID = UUID.randomUUID().toString()
                // Adding 0.01 makes this a Double of whole seconds, e.g. 1700000000 becomes
                // 1700000000.01.
                val timestamp = (System.currentTimeMillis() / 1000) + 0.01

                val hashMap = mapOf(
                    "User1" to ValralioConfiguration().userID,
                    "User2" to MatchingView.objectProfileID,
                    "Timestamp" to timestamp,
                    "Valralio" to false
                )

                val hashMapTwo = mapOf(
                    "Matched With" to ValralioConfiguration().userID,
                    "Chat Room ID" to chatID,
                    "Timestamp" to timestamp,
                )

                val hashMapThree = mapOf(
                    "Matched With" to MatchingView.objectProfileID,
                    "Chat Room ID" to chatID,
                    "Timestamp" to timestamp,
                )

                // Each write is a separate request, not one multi-path update, so a failure
                // part-way can leave one side of the match written and the other not.
                chatRoomReference.child(chatID).setValue(hashMap)
                // Each ValralioConfiguration() here is a fresh instance that reads the signed-in
                // user at construction.
                ValralioConfiguration().userReference.child("Chat Rooms").child(chatID).setValue(
                    hashMapThree
                )
                ValralioConfiguration().userReference.child("Matches").child(MatchingView.objectProfileID).setValue(
                    MatchingView.objectProfileID
                )
                ValralioConfiguration().userReference.child("Personally Liked").child(MatchingView.objectProfileID).removeValue()
                ValralioConfiguration().userReference.child("User Likes").child(MatchingView.objectProfileID).removeValue()
                otherUserReference.child("Chat Rooms").child(chatID).setValue(
                    hashMapTwo
                )
                otherUserReference.child("Matches").child(ValralioConfiguration().userID).setValue(
                    ValralioConfiguration().userID
                )
                otherUserReference.child("Personally Liked").child(
                    ValralioConfiguration().userID
                ).removeValue()
                otherUserReference.child("User Likes").child(
                    ValralioConfiguration().userID
                ).removeValue()

                userBatchKeys.remove(match)

                //Sending push notification to the other user's device to notify of match

                val otherToken2 = otherToken.value as? String

                /**
                 * Pushes the match notification to the other user
                 *
                 * @param firstName (String?): The first name for the current user
                 */
                userReference.child("User First Name")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(firstName: DataSnapshot) {

                            val theirFirstName = firstName.value as? String

                            theirFirstName?.let { theirFirstName2 ->
                                val smiley = String(Character.toChars(0x1F609))

                                val string: String =
                                    if (likeOrValralio) "$theirFirstName2 thinks you're Valralio! $smiley Say Hi!" else
                                        "You matched with $theirFirstName2! $smiley Say Hi!"

                                otherToken2?.let { otherToken3 ->
                                    FcmPush.instance.sendFCM(
                                        otherToken3, "Match!", string
                                    )
                                }
                            }

                        }

                        override fun onCancelled(firstName: DatabaseError) {

                        }

                    })

            }

            // A cancelled token read ends here, so no chat room or match is written.
            override fun onCancelled(otherToken: DatabaseError) {}

        })

    }

    /**
     * Quickly link user to database with the profile ID
     *
     * @param user (String): The profile ID for the user
     * @return The linked path for the user
     */
    fun profileReference(user: String): DatabaseReference {
        return Firebase.database.reference.child("users").child(user)
    }

    fun snackBar(message: String, view: View) {
        val snack = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        val snackBarView = snack.view
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        snackBarView.setBackgroundColor(ContextCompat.getColor(view.context, R.color.customDarkBrown))
        textView.setTextColor(ContextCompat.getColor(view.context, R.color.customLightGray))
        textView.textSize = 20f
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        textView.typeface = ResourcesCompat.getFont(view.context, R.font.baloo)
        // This cast requires the snackbar's parent to give FrameLayout.LayoutParams; any other
        // kind throws ClassCastException.
        val params = snackBarView.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        snackBarView.layoutParams = params
        snack.animationMode = Snackbar.ANIMATION_MODE_FADE
        snack.show()
    }

    /**
     * Confirms if two users matched
     *
     * @param user (String): The ID of the second user to the match
     * @param callBack (Boolean): Whether the user is matched, true or false
     */
    fun matched(user: String, callBack: (Boolean) -> Unit) {
        userReference.child("Matches")
            .child(user)
            .addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(match: DataSnapshot) {
                    // Existence alone decides the match; the stored value is not checked.
                    callBack(match.exists())
                }

                // callBack is never invoked when the read is cancelled, so callers get no answer
                // in that case.
                override fun onCancelled(match: DatabaseError) {
                }

            })
    }

    /**
     * Figure out age
     *
     * @param dob (String): The user's DOB
     * @return The user's age in years
     */
    fun age(dob: String): Int {
        // Lowercase mm is minute-of-hour, not month, so the second field passes through as minutes
        // and comes back unchanged on format; e.g. "07/15/95" parses as day 7, minute 15, year
        // 1995 and formats to "07/15/1995". A two-digit yy is placed within 80 years before to 20
        // years after now. Unparseable input throws ParseException.
        val date = SimpleDateFormat("dd/mm/yy").parse(dob)
        val format = SimpleDateFormat("dd/mm/yyyy").format(date!!).split("/")
        // DOB is stored as month/day/year and the pattern only splits it up again, so the first
        // field is the month.
        val month = format[0]
        val day = format[1]
        val year = format[2]
        // Period.years counts only completed years, so a birthday later this year is not yet
        // counted.
        return Period.between(
            LocalDate.of(year.toInt(),
                month.toInt(),
                day.toInt()
            ), LocalDate.now()
        ).years
    }

    /**
     * Determine the formatted location
     *
     * @param context (Context): The current user's context
     * @param latitude (Double): The current user's latitude
     * @param longitude (Double): The current user's longitude
     * @return The formatted location in the appropriate settings
     */
    fun location(context: Context, latitude: Double, longitude: Double): String {
        var location = ""
        try {
            val addresses: List<Address>
            // Asks for at most one result, so only the closest address is used.
            addresses = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)
            //If area found
            if (addresses.isNotEmpty()) {
                if (addresses[0].locality != null) {
                    if (addresses[0].adminArea != null) {
                        // When locality and adminArea are equal, repeating them adds nothing, so
                        // subLocality, then countryName, is paired with locality instead.
                        location = if (addresses[0].locality != addresses[0].adminArea) {
                            "${addresses[0].locality}, ${addresses[0].adminArea}"
                        } else if (addresses[0].subLocality != null) {
                            "${addresses[0].subLocality}, ${addresses[0].locality}"
                        } else if (addresses[0].countryName != null) {
                            "${addresses[0].locality}, ${addresses[0].countryName}"
                        } else {
                            ""
                        }
                    }
                } else {
                    // Without a locality, both subAdminArea and adminArea must be present, or the
                    // result stays empty.
                    if (addresses[0].subAdminArea != null && addresses[0].adminArea != null) {
                        location = if (addresses[0].subAdminArea == addresses[0].adminArea) {
                            if (addresses[0].countryName != null) {
                                "${addresses[0].subAdminArea}, ${addresses[0].countryName}"
                            } else {
                                "${addresses[0].subAdminArea}, ${addresses[0].adminArea}"
                            }
                        } else {
                            "${addresses[0].subAdminArea}, ${addresses[0].adminArea}"
                        }
                    }
                }
            }
        } catch (e: IOException) {
        }
        // Empty when no address is found, a required field is missing, or the geocoder throws
        // IOException.
        return location
    }
}
