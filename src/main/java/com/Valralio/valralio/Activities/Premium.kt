/*
 * Shows a premium-upgrade screen: a four-page image carousel, the user's remaining free and
 * purchased allowances read live from the user's Firebase node, and a button that starts a
 * subscription purchase through BillingProcessor. Billing callbacks arrive on this activity.
 * onBillingInitialized sets the shared subscription and subscriptionCheck flags from owned
 * purchases. onProductPurchased adds the bought allowance to the user's counters in Firebase. The
 * counters and the allowance labels are shared by two listeners: the persistent one set in
 * onCreate and the one-shot read after a purchase.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import me.relex.circleindicator.CircleIndicator3

/**
 * Acts as its own billing handler, so every BillingProcessor callback below is tied to this
 * activity instance.
 */
class Premium : AppCompatActivity(), BillingProcessor.IBillingHandler {
    /**
     * Overwritten at each step of onBillingInitialized, so it ends up holding the details of the
     * last product ID that was checked, whether or not that product is owned.
     */
    private var subscriptionTransactionDetails: TransactionDetails? = null
    /**
     * Assigned in onCreate. onActivityResult and onDestroy read it without checking, so they rely
     * on onCreate having run first.
     */
    private lateinit var bp: BillingProcessor

    companion object {
        /**
         * Read only once, in onCreate. When true, the screen shows the close button that restarts
         * into MatchingView instead of the back button that just finishes this screen.
         */
        var loginPremium: Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.premium)
        var BackButton: Button = findViewById(R.id.Back_ButtonPremium)
        var PremiumMainButton: Button = findViewById(R.id.ValralioPremium)
        var PremiumCloseButton: ImageButton = findViewById(R.id.premiumclose)
        MainActivity().buttonEffect(BackButton)
        MainActivity().buttonEffect(PremiumMainButton)
        MainActivity().buttonEffect(PremiumCloseButton)

        findViewById<Button>(R.id.Back_ButtonPremium).setOnClickListener {
            finish()
        }

        // The label is built once from the top-level subscriptionPrice. A price assigned after
        // this activity is created will not show until the screen is recreated.
        findViewById<TextView>(R.id.PremiumLabel).text =
            "Premium Member 1 year $" + subscriptionPrice + " / mo"
        // The back-button group and the close-button group are shown or hidden as opposites, so
        // exactly one way out of the screen is visible.
        if (loginPremium == true) {
            findViewById<Button>(R.id.Back_ButtonPremium).visibility = Button.GONE
            findViewById<ImageButton>(R.id.premiumclose).visibility = ImageButton.VISIBLE
            findViewById<ImageView>(R.id.premiumcloseimage).visibility = ImageView.VISIBLE
        } else {
            findViewById<Button>(R.id.Back_ButtonPremium).visibility = Button.VISIBLE
            findViewById<ImageButton>(R.id.premiumclose).visibility = ImageButton.GONE
            findViewById<ImageView>(R.id.premiumcloseimage).visibility = ImageView.GONE
        }

        // List order is page order in the carousel; adding or removing a drawable here changes the
        // page count the indicator shows.
        val images = listOf(
            R.drawable.likeskonjos,
            R.drawable.ads,
            R.drawable.unlock,
            R.drawable.dates
        )

        val adapter = ViewPagerAdapter(images)
        findViewById<ViewPager2>(R.id.Pictures).adapter = adapter

        // The pager already has its adapter at this point, so the indicator is bound to a pager
        // that holds all four pages.
        val indicator = findViewById<CircleIndicator3>(R.id.Indicator)
        indicator.setViewPager(findViewById<ViewPager2>(R.id.Pictures))


        // Passing this as the handler routes onBillingInitialized, onProductPurchased and
        // onBillingError back into this activity.
        bp = BillingProcessor(
            this,
            "YOUR_GOOGLE_PLAY_LICENSE_KEY", this
        )

        // NEW_TASK with CLEAR_TASK empties the back stack, so MatchingView becomes the only
        // activity and Back cannot return here; overridePendingTransition(0, 0) removes the switch
        // animation.
        findViewById<ImageButton>(R.id.premiumclose).setOnClickListener {
            val intent = Intent(this, MatchingView::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            this.overridePendingTransition(0, 0)
        }


        // Only the twohundredfifty subscription ID can be bought from this screen. The outcome
        // comes back through onActivityResult and then reaches onProductPurchased or
        // onBillingError.
        findViewById<Button>(R.id.ValralioPremium).setOnClickListener {
            bp.subscribe(this, "subscription.valralio.twohundredfifty.option")

        }

        // This listener stays attached, so it fires once with current data and again after every
        // later write to the user node, including the writes made by onProductPurchased.
        ValralioConfiguration().userReference.addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The as? Long casts yield null both when the child is missing and when it holds a
                // non-Long value; both cases take the reset-to-zero branches below.
                var PaidKonjos = dataSnapshot.child("Purchased Konjos Left").getValue() as? Long
                var PaidLikes = dataSnapshot.child("Purchased Profiles Left").getValue() as? Long
                var freekonjos = dataSnapshot.child("Konjos Left").getValue() as? Long
                var freelikes = dataSnapshot.child("Profiles Left").getValue() as? Long

                // Writing 0 changes the node and re-triggers this listener, which then takes the
                // else branch and shows the stored 0.
                if (PaidKonjos == null) {
                    ValralioConfiguration().userReference
                        .child("Purchased Konjos Left").setValue(0)
                    findViewById<TextView>(R.id.KonjosPaid).text =
                        "Extra Valralio's\n0"
                } else {
                    findViewById<TextView>(R.id.KonjosPaid).text =
                        "Extra Valralio's\n${PaidKonjos}"
                }

                if (PaidLikes == null) {
                    ValralioConfiguration().userReference
                        .child("Purchased Profiles Left").setValue(0)
                    findViewById<TextView>(R.id.LikesPaid).text =
                        "Extra Profile's\n0"
                } else {
                    findViewById<TextView>(R.id.LikesPaid).text =
                        "Extra Profile's\n${PaidLikes}"
                }

                if (freekonjos == null) {
                    ValralioConfiguration().userReference
                        .child("Konjos Left").setValue(0)
                    findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                        "Valralio's\n0"
                } else {
                    findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                        "Valralio's\n${freekonjos}"
                }

                if (freelikes == null) {
                    ValralioConfiguration().userReference
                        .child("Profiles Left").setValue(0)
                    findViewById<TextView>(R.id.LikesFreeSubscription).text =
                        "Profile's\n0"
                } else {
                    // 10000000 marks an unlimited profile allowance
                    if (freelikes.toInt() == 10000000) {
                        findViewById<TextView>(R.id.LikesFreeSubscription).text =
                            "Profile's\n∞"
                    } else {
                        findViewById<TextView>(R.id.LikesFreeSubscription).text =
                            "Profile's\n${freelikes}"
                    }

                }
            }



            // A failed or cancelled read leaves the labels as they were last set.
            override fun onCancelled(databaseError: DatabaseError) {
            }

        })


    }

    /**
     * The billing processor gets the result first; only results it does not handle reach the
     * default activity handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * The billing connection is released before the activity is torn down.
     */
    override fun onDestroy() {
        bp.release()

        super.onDestroy()
    }

    /**
     * The three owned-subscription checks share one pattern. Each refreshes owned purchases from
     * Google Play and returns true only if the refresh succeeds and the given product ID has
     * purchase info.
     */
    private fun hasSubscriptionTwoFifty(): Boolean {
        return (bp.loadOwnedPurchasesFromGoogle() && bp.getSubscriptionTransactionDetails(
            "subscription.valralio.twohundredfifty.option"
        )?.purchaseInfo != null)
    }

    private fun hasSubscriptionTwenty(): Boolean {
        return (bp.loadOwnedPurchasesFromGoogle() && bp.getSubscriptionTransactionDetails(
            "subscription.valralio.twenty.option"
        )?.purchaseInfo != null)
    }

    private fun hasSubscriptionThirty(): Boolean {
        return (bp.loadOwnedPurchasesFromGoogle() && bp.getSubscriptionTransactionDetails(
            "subscription.valralio.thirty.option"
        )?.purchaseInfo != null)
    }

    /**
     * Checks the subscription product IDs in the order twohundredfifty, thirty, twenty and stops
     * at the first one owned. For example, a user owning both thirty and twenty gets
     * subscriptionCheck "Thirty"; owning none gives subscription false and "Free".
     */
    override fun onBillingInitialized() {
        subscriptionTransactionDetails =
            bp.getSubscriptionTransactionDetails("subscription.valralio.twohundredfifty.option")

        if (hasSubscriptionTwoFifty()) {
            subscription = true
            subscriptionCheck = "TwoHundredFifty"
        } else {
            subscriptionTransactionDetails =
                bp.getSubscriptionTransactionDetails("subscription.valralio.thirty.option")

            if (hasSubscriptionThirty()) {
                subscription = true
                subscriptionCheck = "Thirty"
            } else {
                subscriptionTransactionDetails =
                    bp.getSubscriptionTransactionDetails("subscription.valralio.twenty.option")

                if (hasSubscriptionTwenty()) {
                    subscription = true
                    subscriptionCheck = "Twenty"
                } else {
                    subscription = false
                    subscriptionCheck = "Free"
                }
            }
        }
    }

    /**
     * Called after any successful purchase. The Premium Subscription entry is written first. The
     * read-modify-write of the counters then runs once, on a single snapshot, and chooses its
     * branch by productId.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {

        // Records the user's ID under Premium Subscription for every product ID, including the
        // non-subscription sixtydollar option.
        Firebase.database.reference.child("Premium Subscription")
            .child(ValralioConfiguration().userID).setValue(ValralioConfiguration().userID)
        ValralioConfiguration().snackBar(
            "Purchase Successful Enjoy!",
            findViewById<ConstraintLayout>(R.id.PremiumID)
        )

        // A single-value read gives one snapshot to add to, so the increments below do not re-fire
        // themselves the way a persistent listener would.
        ValralioConfiguration().userReference
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // This pack adds to the Purchased counters only. It does not set the
                    // subscription flag, and the labels change only through the persistent
                    // listener from onCreate.
                    if (productId == "like.valralio.sixtydollar.option") {

                        if (snapshot.hasChild("Purchased Konjos Left")) {
                            var likes = snapshot.child("Purchased Konjos Left").getValue()
                            // The cast needs the stored value to be a Long; a stored 10 becomes 35
                            // here.
                            likes = (likes as Long) + 25

                            ValralioConfiguration().userReference
                                .child("Purchased Konjos Left").setValue(likes)
                        } else {
                            ValralioConfiguration().userReference
                                .child("Purchased Konjos Left").setValue(25)
                        }

                        if (snapshot.hasChild("Purchased Profiles Left")) {
                            var swipes = snapshot.child("Purchased Profiles Left").getValue()
                            swipes = (swipes as Long) + 100
                            ValralioConfiguration().userReference
                                .child("Purchased Profiles Left").setValue(swipes)
                        } else {
                            ValralioConfiguration().userReference
                                .child("Purchased Profiles Left").setValue(100)
                        }
                    }

                    // The twenty option adds 2 to an existing Konjos Left and 10 to Profiles Left,
                    // or sets 3 and 20 when a child is missing. For example, stored values 4 and
                    // 15 become 6 and 25.
                    if (productId == "subscription.valralio.twenty.option") {
                        subscription = true
                        if (snapshot.hasChild("Konjos Left")) {
                            var likes = snapshot.child("Konjos Left").getValue()
                            likes = (likes as Long) + 2
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(likes)

                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n$likes"
                        } else {
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(3)
                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n3"
                        }
                        if (snapshot.hasChild("Profiles Left")) {
                            var swipes = snapshot.child("Profiles Left").getValue()
                            swipes = (swipes as Long) + 10
                            ValralioConfiguration().userReference
                                .child("Profiles Left").setValue(swipes)

                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n$swipes"

                        } else {
                            ValralioConfiguration().userReference
                                .child("Profiles Left").setValue(20)
                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n20"
                        }
                    }

                    // The thirty option adds 2 to an existing Konjos Left and 20 to Profiles Left,
                    // or sets 3 and 30 when a child is missing.
                    if (productId == "subscription.valralio.thirty.option") {
                        subscription = true
                        if (snapshot.hasChild("Konjos Left")) {
                            var likes = snapshot.child("Konjos Left").getValue()
                            likes = (likes as Long) + 2
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(likes)
                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n$likes"
                        } else {
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(3)
                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n3"
                        }
                        if (snapshot.hasChild("Profiles Left")) {
                            var swipes = snapshot.child("Profiles Left").getValue()
                            swipes = (swipes as Long) + 20
                            ValralioConfiguration().userReference
                                .child("Profiles Left").setValue(swipes)
                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n$swipes"
                        } else {
                            ValralioConfiguration().userReference.child("Profiles Left")
                                .setValue(30)
                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n30"
                        }
                    }

                    // The twohundredfifty option adds Konjos the same way as the other
                    // subscriptions, but sets Profiles Left to 10000000 instead of adding to it.
                    if (productId == "subscription.valralio.twohundredfifty.option") {
                        subscription = true
                        if (snapshot.hasChild("Konjos Left")) {
                            var likes = snapshot.child("Konjos Left").getValue()
                            likes = (likes as Long) + 2
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(likes)
                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n$likes"
                        } else {
                            ValralioConfiguration().userReference
                                .child("Konjos Left").setValue(3)
                            findViewById<TextView>(R.id.KonjosFreeSubscription).text =
                                "Valralio's\n3"
                        }
                        // Both branches write the same value, so any stored profile count is
                        // replaced rather than increased.
                        if (snapshot.hasChild("Profiles Left")) {
                            ValralioConfiguration().userReference.child("Profiles Left")
                                .setValue(10000000)
                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n∞"
                        } else {
                            ValralioConfiguration().userReference.child("Profiles Left")
                                .setValue(10000000)
                            findViewById<TextView>(R.id.LikesFreeSubscription).text =
                                "Profile's\n∞"
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }

            }
            )


    }

    /**
     * The same snackbar is shown for every error code; errorCode and error are not inspected.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {
        ValralioConfiguration().snackBar(
            "Payment Unsuccessful",
            findViewById<ConstraintLayout>(R.id.PremiumID)
        )

    }

    /**
     * Restored purchase history causes no change on this screen.
     */
    override fun onPurchaseHistoryRestored() {

    }

}

/**
 * Top-level and empty by default, so the premium label shows a bare "$" until something assigns a
 * price before this activity is created.
 */
var subscriptionPrice: String = ""
