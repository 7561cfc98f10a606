/*
 * Rebuilds the user's entry in the GeoFire "location" index from one read of the user record.
 * updateBatch first deletes the user's "Batch" child and any location entry under the stored
 * BatchID. It writes a new entry only when every required profile field is present and the profile
 * is active and not incognito: it composes a new BatchID, saves it on the user record and stores
 * the coordinates under that key. In every other case the user ends with no entry under
 * "location".
 */
package com.Valralio.valralio.Activities

import com.Valralio.valralio.Config.ValralioConfiguration
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class GeofireUpdateBatch {

    companion object {
        /**
         * Created when the companion is first used; being a var, callers can replace it with
         * another instance.
         */
        var instance = GeofireUpdateBatch()
    }

    /**
     * Root of the GeoFire index; each key under it is a BatchID, so a user's entry is removed by
     * deleting child(BatchID).
     */
    val locationReference = Firebase.database.reference.child("location")

    fun updateBatch(){
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {

                ValralioConfiguration().userReference.child("Batch").removeValue()
                // The old entry is removed before any new one is written; if the new BatchID
                // equals the old one, the later setLocation recreates it because this client's
                // writes apply in the order issued.
                if(userSnapshot.hasChild("BatchID")){
                    locationReference.child(userSnapshot.child("BatchID").value.toString()).removeValue()
                }

                //user profile has all required fields
                if(userSnapshot.child("UserLocation").hasChild("Latitude") &&
                    userSnapshot.child("UserLocation").hasChild("Longitude") &&
                    userSnapshot.hasChild("Active") &&
                    userSnapshot.hasChild("DOB") &&
                    userSnapshot.hasChild("User Preference Ethnicity") &&
                    userSnapshot.hasChild("Gender Preference") &&
                    userSnapshot.hasChild("User Ethnicity") &&
                    userSnapshot.hasChild("Gender") &&
                    userSnapshot.hasChild("Incognito")

                ){
                    //User profile is active and not incognito
                    if(userSnapshot.child("Active").value.toString() == "true" &&
                            userSnapshot.child("Incognito").value.toString() == "False"){

                        (userSnapshot.child("BatchID").value as? String)?.also { userBatchID ->
                            locationReference
                                .child(userBatchID)
                                .removeValue()
                        }
                        var userDOB = userSnapshot.child("DOB").value.toString()
                        // A slash in a database key would split it into nested path segments, so a
                        // DOB of 01/02/1990 becomes 01-02-1990.
                        userDOB = userDOB.replace("/", "-")
                        val userEthnicityPreference = userSnapshot.child("User Preference Ethnicity").value.toString()
                        val userGenderPreference = userSnapshot.child("Gender Preference").value.toString()
                        val userEthnicity = userSnapshot.child("User Ethnicity").value.toString()
                        val userGender = userSnapshot.child("Gender").value.toString()
                        val userUID = ValralioConfiguration().userID
                        // Example: uid u1 with the fields 01-02-1990, Any, Women, X and Man gives
                        // the key u1*01-02-1990*Any*Women*X*Man.
                        val userBatchID = "$userUID*$userDOB*$userEthnicityPreference*$userGenderPreference*$userEthnicity*$userGender"
                        ValralioConfiguration().userReference.child("BatchID").setValue(userBatchID)
                        // Both coordinates must be stored as Doubles; any other numeric type makes
                        // this cast throw inside the callback, before anything is written to
                        // GeoFire.
                        val userLatitude = userSnapshot.child("UserLocation").child("Latitude").value as Double
                        val userLongitude = userSnapshot.child("UserLocation").child("Longitude").value as Double
                        val geoFire = GeoFire(locationReference)
                        geoFire.setLocation(userBatchID, GeoLocation(userLatitude, userLongitude), GeoFire.CompletionListener { key, error -> })
                    } else{
                        if(userSnapshot.hasChild("BatchID")){
                            locationReference.child(userSnapshot.child("BatchID").value.toString()).removeValue()
                        }
                    }
                } else{
                    if(userSnapshot.hasChild("BatchID")){
                        locationReference.child(userSnapshot.child("BatchID").value.toString()).removeValue()
                    }
                }
            }

            // A failed read does nothing, so the old BatchID and its location entry stay in place.
            override fun onCancelled(error: DatabaseError) {

            }
        })
    }
}
