/*
 * Runs the profile-browsing screen. Profiles come from the shared userBatchKeys list: readBatch
 * shows its first key through verifyUser, which drops keys whose profile is no longer "Active".
 * When the list is empty, readBatch reads the user's location, age range and distance and starts a
 * GeoFire search that hands its results to GeoSearchListener. objectProfileID and profileReference
 * name the profile being shown, so the Like, Pass, Send, Report and popup handlers act on it.
 * Flags in the companion decide whether the next readBatch first loads an interstitial or shows an
 * in-house ad that disables the buttons until closed.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.util.UUID
import kotlin.jvm.internal.Ref

import me.relex.circleindicator.CircleIndicator3

var stopReviewPopup = false
/**
 * When true, readBatch skips the in-house ad even if showAdBool is raised.
 */
var subscription = false
/**
 * Top-level, so it outlives this activity; its first key is the profile shown next, and removing a
 * key is how a profile is moved past.
 */
var userBatchKeys = mutableListOf<String>()


var subscriptionCheck = "Free"

/**
 * The main screen: shows one profile of userBatchKeys at a time. When the batch is spent, a GeoFire
 * search around the user fills it again (GeoSearchListener, then PersonallyLikedListener).
 */
class MatchingView : AppCompatActivity() {

    companion object {
        /** The profile on screen; the MatchingView listeners and createMatch act on it. */
        var objectProfileID = ""
        /** Raised after a like or pass: the next readBatch shows an in-house ad. */
        var showAdBool = false
        /** Raised after a pass: the next readBatch loads an interstitial. */
        var adMobs = false
        /**
         * Private and consumed in onCreate, so Help opens once per setHelp(true).
         */
        private var openHelp = false

        /** LoginPage sets this at every login, so the next MatchingView opens Help once. */
        fun setHelp(show: Boolean) {
            openHelp = show
        }

        /**
         * Report or block the profile on screen: what ChatRoom's menu does for a match, without the
         * chat room. Unmatch is not offered here.
         */
        fun showPopup(matchingView: MatchingView, anchor: View) {
            // Anchored to the tapped view; the menu resource holds block, unmatch and report, and
            // unmatch is hidden below.
            val popup = PopupMenu(matchingView, anchor)
            popup.inflate(R.menu.report_menu)
            popup.menu.findItem(R.id.unmatch).isVisible = false
            popup.setOnMenuItemClickListener { menuItem ->
                val userID = ValralioConfiguration().userID
                val userReference = ValralioConfiguration().userReference
                if (menuItem.itemId == R.id.report) {
                    // A random child key keeps each report as its own record, so repeated reports
                    // of one profile never overwrite each other.
                    Firebase.database.reference.child("Reported").child(userID).child(UUID.randomUUID().toString())
                        .setValue(mapOf("User Reported" to objectProfileID, "Verified" to false))
                    // One report is spent; MatchingViewReportCountListener lets none through at 0.
                    userReference.child("Reports").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // A missing or non-Long count reads as 1 and falls to 0; a count of 3
                            // is written back as 2.
                            userReference.child("Reports").setValue((snapshot.value as? Long ?: 1L) - 1)
                        }

                        override fun onCancelled(error: DatabaseError) {}
                    })
                }
                // Report falls through to here as well, so both actions remove likes and matches
                // in both directions and write the block on both users.
                if (menuItem.itemId == R.id.report || menuItem.itemId == R.id.block) {
                    userReference.child("User Likes").child(objectProfileID).removeValue()
                    matchingView.profileReference.child("User Likes").child(userID).removeValue()
                    userReference.child("Matches").child(objectProfileID).removeValue()
                    matchingView.profileReference.child("Matches").child(userID).removeValue()
                    matchingView.profileReference.child("User Blocked").child(userID).setValue(userID)
                    userReference.child("User Blocked").child(objectProfileID).setValue(objectProfileID)
                    // Dropping the key before readBatch moves the screen to the next profile, or
                    // to a new search when this was the last key.
                    userBatchKeys.remove(objectProfileID)
                    matchingView.readBatch()
                }
                // Returning true marks the item click as handled.
                true
            }
            popup.show()
        }
    }

    /** The node of the profile on screen, set by verifyUser. */
    lateinit var profileReference: DatabaseReference
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.matching_view)

        // Created once per activity; readBatch loads into it and MatchingViewAdListener gets its
        // events.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-3940256099942544/1033173712"
        mInterstitialAd.adListener = MatchingViewAdListener(this)

        // A vertical list for the profile's text lines, which verifyUser fills.
        findViewById<RecyclerView>(R.id.ProfileRecyclerView).layoutManager = LinearLayoutManager(this)

        // Like needs profileReference, which only verifyUser sets, so it works once a profile has
        // been shown.
        findViewById<ImageButton>(R.id.LikeButton).setOnClickListener {
            // Reads the shown profile's node afresh, so the check sees current data rather than
            // what verifyUser drew.
            profileReference.addListenerForSingleValueEvent(MatchingViewLikeCheckListener(this))
        }
        findViewById<ImageButton>(R.id.PassButton).setOnClickListener {
            ValralioConfiguration().matched(objectProfileID, MatchingViewPassLambda(this))
        }
        findViewById<ImageButton>(R.id.SendValralioButton).setOnClickListener {
            // The listener holds the reference it reads, so it is built first and then registered
            // on its own refChatRooms.
            val chatRoomListener = MatchingViewChatRoomListener(this)
            chatRoomListener.refChatRooms.addListenerForSingleValueEvent(chatRoomListener)
        }
        findViewById<ImageButton>(R.id.ReportButton).setOnClickListener {
            ValralioConfiguration().userReference.addListenerForSingleValueEvent(MatchingViewReportCountListener(this))
        }
        findViewById<Button>(R.id.MessageButton).setOnClickListener {
            ValralioConfiguration().userReference.child("Chat Rooms").addListenerForSingleValueEvent(
                MatchingViewMessagesNavListener(this, Intent(this, MessagesView::class.java)))
        }
        findViewById<Button>(R.id.SettingsButton).setOnClickListener { startActivity(Intent(this, Settings::class.java)) }
        findViewById<Button>(R.id.ExpandPreferenceButton).setOnClickListener { startActivity(Intent(this, EditPreferences::class.java)) }

        // Cleared before Help starts, so a recreated activity does not open it again.
        if (openHelp) {
            openHelp = false
            startActivity(Intent(this, Help::class.java))
        }

        readBatch()
    }

    /**
     * Back from the preference screens (which clear the batch) the search runs again.
     */
    override fun onRestart() {
        super.onRestart()
        // A batch that still has keys keeps the profile shown rather than restarting the search.
        if (userBatchKeys.isEmpty()) readBatch()
    }

    /**
     * Shows the next profile of the batch, or searches the "location" index around the user's
     * "UserLocation" within "Distance" miles for a new batch.
     */
    fun readBatch() {
        // adMobs is not cleared here, so every call loads a new interstitial while it stays set.
        if (adMobs) mInterstitialAd.loadAd(AdRequest.Builder().build())
        if (showAdBool && !subscription) showAdvertisement()

        // With keys left, the user's node is not read; the search below runs only when the batch
        // is empty.
        if (userBatchKeys.isNotEmpty()) {
            verifyUser(userBatchKeys.first())
            return
        }

        // The loading state: profile views hidden, the empty-state message and button gone,
        // progress and wait text shown.
        profileVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.SeenEveryoneMessageText).visibility = View.GONE
        findViewById<Button>(R.id.ExpandPreferenceButton).visibility = View.GONE
        findViewById<ProgressBar>(R.id.SearchingValralioProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.PleaseWaitText).visibility = View.VISIBLE

        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Casting through Number accepts coordinates stored as Long or Double.
                val latitude = (snapshot.child("UserLocation").child("Latitude").value as? Number)?.toDouble()
                val longitude = (snapshot.child("UserLocation").child("Longitude").value as? Number)?.toDouble()
                val ageMax = snapshot.child("Age").child("Maximum").value as? Long
                val ageMin = snapshot.child("Age").child("Minumum").value as? Long
                // Without a location or both age bounds no search can be built, so the empty state
                // shows at once.
                if (latitude == null || longitude == null || ageMax == null || ageMin == null) {
                    seenEveryone()
                    return
                }
                // GeoFire takes kilometres; "Distance" is in miles.
                val radius = (snapshot.child("Distance").value as? Long ?: 0L) * 1.609344
                // A missing "Distance" gives radius 0, while 10 miles gives 16.09344 km. Each
                // search gets a fresh list and counter, so results of an earlier search do not
                // carry over.
                GeoFire(Firebase.database.reference.child("location"))
                    .queryAtLocation(GeoLocation(latitude, longitude), radius)
                    .addGeoQueryEventListener(GeoSearchListener(ageMax, ageMin,
                        snapshot.child("User Preference Ethnicity").value.toString(),
                        snapshot.child("User Ethnicity").value.toString(),
                        snapshot.child("Gender Preference").value.toString(),
                        snapshot.child("Gender").value.toString(),
                        snapshot, mutableListOf(), Ref.IntRef(), this@MatchingView))
            }

            // A cancelled read leaves the loading state showing.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Shows the profile of key. A profile deleted or no longer "Active" since the search is dropped
     * and the next one tried; when none is left the empty state shows, since a new search would
     * find a stale index entry again.
     */
    fun verifyUser(key: String) {
        // Both are set before the read, so the buttons act on this key even before its profile is
        // drawn.
        objectProfileID = key
        profileReference = ValralioConfiguration().profileReference(key)
        profileReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only the string "true" passes; a deleted profile has no "Active" and is dropped
                // like an inactive one.
                if (snapshot.child("Active").value != "true") {
                    userBatchKeys.remove(key)
                    // The recursion walks the batch until an active profile is found or the batch
                    // is empty.
                    if (userBatchKeys.isNotEmpty()) verifyUser(userBatchKeys.first()) else seenEveryone()
                    return
                }
                // Name and age joined by " | "; the age is worked out from the stored "DOB" text.
                findViewById<TextView>(R.id.Name_Age).text =
                    "${snapshot.child("User First Name").value} | ${ValralioConfiguration().age(snapshot.child("DOB").value.toString())}"

                // Slot order follows pictureArray; slots without a URL string are skipped, so
                // photos kept only in later slots still fill the first pages.
                val pictures = ValralioConfiguration().pictureArray
                    .mapNotNull { snapshot.child("Photos").child(it).child("URL").value as? String }
                findViewById<ViewPager2>(R.id.ProfilePictures).adapter = ProfilePictureAdapter(pictures)
                findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).setViewPager(findViewById(R.id.ProfilePictures))

                // Lines whose "<field> Hidden" toggle is other than "OFF" stay out, as in
                // PreviewPersonalProfile.
                val answer = snapshot.child("Prompt").child("Answer").value as? String
                // A missing toggle counts as "OFF" and a blank value is dropped: Bio "Hiker" with
                // no toggle and Work "" give ["Hiker"]. A non-blank prompt answer adds the prompt
                // and the answer as two more lines.
                val lines = listOf("Bio", "Interests", "Work", "Job Title", "School", "Education", "Religion",
                    "Hometown", "Politics", "Drinking", "Smoking", "Drugs", "Family", "Children")
                    .filter { (snapshot.child("$it Hidden").value ?: "OFF") == "OFF" }
                    .mapNotNull { (snapshot.child(it).value as? String)?.ifBlank { null } } +
                    (if (answer.isNullOrBlank()) listOf() else listOf(snapshot.child("Prompt").child("Prompt").value.toString(), answer))
                findViewById<RecyclerView>(R.id.ProfileRecyclerView).adapter = ProfileInputAdapter(lines)

                // Clears every state that readBatch or seenEveryone may have left before the
                // profile views appear.
                findViewById<ProgressBar>(R.id.SearchingValralioProgressBar).visibility = View.GONE
                findViewById<TextView>(R.id.PleaseWaitText).visibility = View.GONE
                findViewById<TextView>(R.id.SeenEveryoneMessageText).visibility = View.GONE
                findViewById<Button>(R.id.ExpandPreferenceButton).visibility = View.GONE
                profileVisibility(View.VISIBLE)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun profileVisibility(visibility: Int) {
        // Covers the profile and its four action buttons; Settings and Messages stay usable.
        listOf(R.id.Name_Age, R.id.ProfilePictures, R.id.FrontPageCircleIndicator, R.id.ProfileRecyclerView,
            R.id.LikeButton, R.id.PassButton, R.id.ReportButton, R.id.SendValralioButton)
            .forEach { findViewById<View>(it).visibility = visibility }
    }

    /** Nobody left to show: the message and the button to widen the preferences. */
    private fun seenEveryone() {
        // Also reached from verifyUser when the batch runs out, so it hides the progress that
        // readBatch showed.
        profileVisibility(View.INVISIBLE)
        findViewById<ProgressBar>(R.id.SearchingValralioProgressBar).visibility = View.GONE
        findViewById<TextView>(R.id.PleaseWaitText).visibility = View.GONE
        findViewById<TextView>(R.id.SeenEveryoneMessageText).visibility = View.VISIBLE
        findViewById<Button>(R.id.ExpandPreferenceButton).visibility = View.VISIBLE
    }

    /**
     * Shows one ad of "Advertisement" over the profile with the matching buttons disabled. Close
     * counts a view (AdRevealListener hides the ad again), Visit and AdButton count a click and open
     * its website.
     */
    private fun showAdvertisement() {
        Firebase.database.reference.child("Advertisement").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // With no ad to show, showAdBool stays raised and the next readBatch tries again.
                val ad = snapshot.children.shuffled().firstOrNull() ?: return
                showAdBool = false
                val adReference = Firebase.database.reference.child("Advertisement").child(ad.key.toString())
                // One flag, starting true, is shared by this ad's click and view listeners.
                val countBool = Ref.BooleanRef()
                countBool.element = true

                // Only string children of "Pictures" become pages.
                findViewById<ViewPager2>(R.id.AdPictures).adapter =
                    ProfilePictureAdapter(ad.child("Pictures").children.mapNotNull { it.value as? String })
                findViewById<CircleIndicator3>(R.id.pictureindicator).setViewPager(findViewById(R.id.AdPictures))
                findViewById<TextView>(R.id.companyName).text = ad.child("Company").value as? String
                findViewById<TextView>(R.id.companyDescription).text = ad.child("Description").value as? String
                listOf(R.id.BlurrView, R.id.AdImageCardView, R.id.pictureindicator, R.id.companyName,
                    R.id.companyDescription, R.id.AdButton, R.id.Visit, R.id.Close)
                    .forEach { findViewById<View>(it).visibility = View.VISIBLE }
                // Like, Pass, Report, Send, Settings and Messages stay disabled while the ad
                // covers the screen.
                listOf(R.id.LikeButton, R.id.PassButton, R.id.ReportButton, R.id.SendValralioButton,
                    R.id.SettingsButton, R.id.MessageButton)
                    .forEach { findViewById<View>(it).isEnabled = false }

                // Visit and AdButton share one listener, so both count against the same "Clicks"
                // node and open the same "Website".
                val visit = View.OnClickListener {
                    adReference.child("Clicks").addListenerForSingleValueEvent(AdClickListener(
                        countBool, adReference.child("Clicks"), this@MatchingView, ad.child("Website").value.toString()))
                }
                findViewById<Button>(R.id.Visit).setOnClickListener(visit)
                findViewById<Button>(R.id.AdButton).setOnClickListener(visit)
                // Closing counts a view through the same shared flag the click listener gets.
                findViewById<Button>(R.id.Close).setOnClickListener {
                    adReference.child("Views").addListenerForSingleValueEvent(
                        AdRevealListener(countBool, adReference.child("Views"), this@MatchingView))
                }
            }

            // On a cancelled read no ad shows and showAdBool stays raised.
            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
