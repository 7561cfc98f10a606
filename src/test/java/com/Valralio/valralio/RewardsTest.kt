/*
 * Covers the rewards screens: the RewardsMedia links from Settings, share counting on
 * RewardsFindYourBoo and RewardsFreeFaceMask, raffle entry through EnterRaffle, and a listener
 * removed on destroy. A share is simulated by tapping Share, checking the chooser it starts, and
 * returning RESULT_CANCELED to the screen. The count therefore rises even on a cancelled result.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.Valralio.valralio.Activities.EnterRaffle
import com.Valralio.valralio.Activities.RewardsFindYourBoo
import com.Valralio.valralio.Activities.RewardsFreeFaceMask
import com.Valralio.valralio.Activities.Settings
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    /**
     * Set by each test from signIn; lateinit makes a read before that fail.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        resetApp()
        // Both screens' static Share flags start true in every test.
        RewardsFindYourBoo.Share = true
        RewardsFreeFaceMask.Share = true
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<Button>(id).performClick()
        idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Taps Share, which opens one share screen (the chooser), and hands its result back, as when the user returns from sharing. */
    private fun share(screen: Activity) {
        click(screen, R.id.ShareButton)
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals(Intent.ACTION_SEND, started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // started() also empties the shadow's record, so later calls and next() only see
        // activities started after this point.
        assertEquals(listOf(Intent.ACTION_CHOOSER), started(screen).map { it.action })
        // Delivers the result to the screen as if the user came back from the chooser.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
    }

    /** What [activity] started, oldest first (the shadow hands out the newest first). */
    private fun started(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    @Test
    fun rewardsMediaOpensTheLinksFromTheDatabaseAndTheRewardScreens() {
        signIn("""{"User First Name":"A"}""")
        val settings = launch(Settings::class.java)
        click(settings, R.id.RewardsMediaButton)
        val media = next(settings)
        click(media, R.id.IGButton)
        click(media, R.id.YoutubeButton)
        click(media, R.id.DatingRaffleButton)
        click(media, R.id.ValralioButton)
        // Four taps. The first two open ACTION_VIEW links whose URLs come from SocialMedia and
        // FindYourBoo/Link; the last two open the reward screens by class.
        val intents = started(media)
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), intents.take(2).map { it.action })
        assertEquals(listOf(read("SocialMedia"), read("FindYourBoo/Link")), intents.take(2).map { it.dataString })
        assertEquals(listOf(RewardsFindYourBoo::class.java.name, RewardsFreeFaceMask::class.java.name),
            intents.drop(2).map { it.component!!.className })
    }

    @Test
    fun sharesAreCountedAndTheSecondGrantsAFreeValralio() {
        uid = signIn("""{"User First Name":"A"}""")
        val screen = launch(RewardsFindYourBoo::class.java)
        // Opening the screen writes FirstSeason as 0 when it is absent.
        assertEquals(0L, read("users/$uid/FirstSeason"))
        share(screen)
        assertEquals(1L, read("users/$uid/FirstSeason"))
        assertNull(read("users/$uid/Free Valralio"))
        // After one share there is no Free Valralio and no jump to MatchingView.
        assertFalse(started(screen).any { it.component?.shortClassName?.endsWith("MatchingView") == true })
        share(screen)
        assertEquals(2L, read("users/$uid/FirstSeason"))
        // The second share sets Free Valralio and starts MatchingView.
        assertEquals(true, read("users/$uid/Free Valralio"))
        assertEquals("com.Valralio.valralio.Activities.MatchingView", started(screen).last().component!!.className)
        // The button still reads Share at a count of 2.
        assertEquals("Share", text(screen, R.id.ShareButton))
    }

    /** Past [counter] shares the button reads Enter; entering stores the user under [node] and the restarted screen reads [redeemed]. */
    private fun <T : Activity> enter(type: Class<T>, counter: Int, node: String, redeemed: String) {
        // The counter is seeded at the threshold, so one more share passes it.
        uid = signIn("""{"FirstSeason":$counter}""")
        // Built through a controller so the test can later stop and restart the screen.
        val controller: ActivityController<T> = Robolectric.buildActivity(type).setup()
        idle()
        val screen = controller.get()
        assertEquals("Share", text(screen, R.id.ShareButton))
        share(screen)
        assertEquals(counter + 1L, read("users/$uid/FirstSeason"))
        assertEquals("Enter", text(screen, R.id.ShareButton))
        // Drains anything started by the share, so next() below returns the raffle screen.
        started(screen)
        click(screen, R.id.ShareButton)
        val raffle = next(screen)
        assertTrue(raffle is EnterRaffle)
        click(raffle, R.id.Enter)
        assertTrue(raffle.isFinishing)
        assertEquals(uid, read("FirstSeason/$node/$uid"))
        // After a stop and restart, the screen starts an activity whose Status begins with the
        // redeemed text and whose button reads Share again.
        controller.pause().stop().restart()
        val again = next(screen)
        assertTrue(text(again, R.id.Status).startsWith(redeemed))
        assertEquals("Share", text(again, R.id.ShareButton))
    }

    @Test
    fun pastThreeSharesTheRaffleIsEnteredOnce() =
        enter(RewardsFindYourBoo::class.java, 3, "Raffle", "Status: Valralio Redeemed")

    @Test
    fun pastSixSharesTheFaceMaskIsEnteredOnce() =
        enter(RewardsFreeFaceMask::class.java, 6, "FaceMask", "Status: Raffle Redeemed")

    /** A closed face-mask screen stops following the user's node. */
    @Test
    fun aClosedFaceMaskScreenStopsListening() {
        uid = signIn("""{"FirstSeason":1}""")
        val controller = Robolectric.buildActivity(RewardsFreeFaceMask::class.java).setup()
        idle()
        val screen = controller.get()
        assertEquals("Total Shares: 1", text(screen, R.id.Shares))
        controller.pause().stop().destroy()
        // The counter changes after destroy, yet the text still shows 1, so nothing updates the
        // destroyed screen.
        FirebaseDatabase.loadJson("users/$uid/FirstSeason", "5")
        idle()
        assertEquals("Total Shares: 1", text(screen, R.id.Shares))
    }
}
