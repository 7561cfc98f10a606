/*
 * Exercises the Premium screen: labels built from the stored price and the user's counters, the
 * subscribe button, the close and Back buttons, and onProductPurchased for each product id. The
 * global flags subscription, subscriptionCheck, Help.Next and Premium.loginPremium are set
 * directly, so each test fixes the state the screen reads when it starts.
 */
package com.Valralio.valralio

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.Valralio.valralio.Activities.Help
import com.Valralio.valralio.Activities.MainActivity
import com.Valralio.valralio.Activities.Premium
import com.Valralio.valralio.Activities.subscription
import com.Valralio.valralio.Activities.subscriptionCheck
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Before fun setUp() = resetApp()

    private fun text(p: Premium, id: Int) = p.findViewById<TextView>(id).text.toString()

    /** The price read at start-up, the counters, and subscribe answered unpaid; Help's Skip shows the close button. */
    @Test fun premiumFromHelpShowsCountersAndStaysUnpaid() {
        // The monthly price the label reads; the label then appends " / mo".
        FirebaseDatabase.loadJson("subscription", """{"Monthly":"4.99"}""")
        // A Profiles Left of 10000000 is shown as ∞. The absent Purchased Profiles Left ends up
        // stored as 0.
        val uid = signIn("""{"Purchased Konjos Left":4,"Konjos Left":2,"Profiles Left":10000000}""")
        nextName(launch(MainActivity::class.java))
        subscription = false
        // Help.Next set true puts Help on the sign-up path, where Skip leads to Premium.
        Help.Next = true
        val help = launch(Help::class.java)
        help.findViewById<Button>(R.id.SkipButton).performClick()
        // Both are given paid values on purpose. The checks below then show subscription reading
        // false after start, and subscriptionCheck becoming "Free" once subscribe is answered with
        // no purchase.
        subscription = true; subscriptionCheck = "Twenty"
        val p = next(help) as Premium
        assertEquals("Premium Member 1 year $4.99 / mo", text(p, R.id.PremiumLabel))
        // Each counter label is a caption and the count, separated by a newline.
        assertEquals("Extra Valralio's\n4", text(p, R.id.KonjosPaid))
        assertEquals("Extra Profile's\n0", text(p, R.id.LikesPaid))
        assertEquals("Valralio's\n2", text(p, R.id.KonjosFreeSubscription))
        assertEquals("Profile's\n∞", text(p, R.id.LikesFreeSubscription))
        assertEquals(0L, read("users/$uid/Purchased Profiles Left"))

        assertFalse(subscription)
        val subscribe = p.findViewById<Button>(R.id.ValralioPremium)
        // The button has a listener, yet clicking it with no purchase leaves the user unpaid and
        // writes no Premium Subscription node.
        assertTrue(subscribe.hasOnClickListeners())
        subscribe.performClick(); idle()
        assertFalse(subscription)
        assertEquals("Free", subscriptionCheck)
        assertNull(read("Premium Subscription"))

        // On the sign-up path Back is hidden, and close opens MatchingView as a fresh task.
        assertEquals(View.GONE, p.findViewById<Button>(R.id.Back_ButtonPremium).visibility)
        p.findViewById<ImageButton>(R.id.premiumclose).performClick()
        val close = shadowOf(p).nextStartedActivity
        assertEquals("MatchingView", close.component!!.shortClassName.substringAfterLast('.'))
        // The flags are compared exactly, so any extra flag would fail this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, close.flags)
    }

    /** Outside sign-up Back shows instead of close and just closes Premium. */
    @Test fun backClosesPremiumOutsideSignUp() {
        signIn("{}")
        // loginPremium false is the path outside sign-up.
        Premium.loginPremium = false
        val p = launch(Premium::class.java)
        assertEquals(View.GONE, p.findViewById<ImageButton>(R.id.premiumclose).visibility)
        p.findViewById<Button>(R.id.Back_ButtonPremium).performClick()
        assertTrue(p.isFinishing)
        // Back only finishes the screen; nothing else is started.
        assertNull(shadowOf(p).nextStartedActivity)
    }

    /** A purchase reported by the billing library adds what each product gives. */
    @Test fun purchasesAddWhatEachProductGives() {
        val uid = signIn("""{"Purchased Konjos Left":1}""")
        val p = launch(Premium::class.java)
        // The sixty-dollar product turns the seeded 1 into 26 purchased Valralios and sets
        // purchased profiles to 100. It also records the uid under Premium Subscription.
        p.onProductPurchased("like.valralio.sixtydollar.option", null); idle()
        assertEquals(26L, read("users/$uid/Purchased Konjos Left"))
        assertEquals(100L, read("users/$uid/Purchased Profiles Left"))
        assertEquals(uid, read("Premium Subscription/$uid"))

        // Reset to false so the switch to true made by the twenty subscription can be seen.
        subscription = false
        p.onProductPurchased("subscription.valralio.twenty.option", null); idle()
        assertTrue(subscription)
        // For the twenty, thirty and twohundredfifty products in turn, Konjos Left reads 2, 4 and
        // 6, and Profiles Left reads 10, 30 and 10000000.
        assertEquals(2L, read("users/$uid/Konjos Left"))
        assertEquals(10L, read("users/$uid/Profiles Left"))
        p.onProductPurchased("subscription.valralio.thirty.option", null); idle()
        assertEquals(4L, read("users/$uid/Konjos Left"))
        assertEquals(30L, read("users/$uid/Profiles Left"))
        p.onProductPurchased("subscription.valralio.twohundredfifty.option", null); idle()
        assertEquals(6L, read("users/$uid/Konjos Left"))
        assertEquals(10000000L, read("users/$uid/Profiles Left"))
        // The label refreshes after a purchase and shows 10000000 as ∞.
        assertEquals("Profile's\n∞", text(p, R.id.LikesFreeSubscription))
    }
}
