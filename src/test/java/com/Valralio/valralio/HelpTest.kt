/*
 * Tests the Help screen in its two modes, chosen by the static Help.Next. In sign-up it shows Skip
 * and hides Back, and Skip leads to Premium, or to MatchingView when the static subscription flag
 * is set. Outside sign-up only Back is shown, and it closes the screen. setUp and tearDown reset
 * the static subscription flag, and setUp also resets Premium.loginPremium, so neither leaks
 * between tests.
 */
package com.Valralio.valralio

import android.view.View
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import com.Valralio.valralio.Activities.AboutMeInterests
import com.Valralio.valralio.Activities.Help
import com.Valralio.valralio.Activities.Premium
import com.Valralio.valralio.Activities.subscription
import me.relex.circleindicator.CircleIndicator3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Help, six picture pages with dots; Skip in sign-up, Back otherwise. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Before
    fun setUp() {
        resetApp()
        subscription = false
        Premium.loginPremium = false
    }

    @After
    fun tearDown() {
        // subscription is also cleared after each test, because one test sets it to true.
        subscription = false
    }

    @Test
    fun signUpHelpShowsSixPagesAndSkipOpensPremium() {
        signIn("""{"Active": "true", "Bio": "Hiker", "Interests": "Chess"}""")
        val about = launch(AboutMeInterests::class.java)
        // Arriving through the Next button of AboutMeInterests puts Help in sign-up mode, as the
        // hidden Back button shows.
        about.findViewById<Button>(R.id.Next).performClick()
        idle()
        val help = next(about) as Help
        // The pager and the dot indicator both have six children, one dot for each page.
        assertEquals(6, help.findViewById<ViewPager2>(R.id.HelpPictures).adapter!!.itemCount)
        assertEquals(6, help.findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).childCount)
        assertEquals(View.GONE, help.findViewById<Button>(R.id.Back).visibility)

        help.findViewById<Button>(R.id.SkipButton).performClick()
        assertEquals("Premium", nextName(help))
        // Skip in sign-up sets loginPremium, the mode Premium is opened in.
        assertTrue(Premium.loginPremium)
    }

    @Test
    fun subscriberSkipsToMatchingAndOutsideSignUpOnlyBack() {
        // Here Help.Next is set directly instead of being reached from sign-up.
        subscription = true
        Help.Next = true
        val signUp = launch(Help::class.java)
        signUp.findViewById<Button>(R.id.SkipButton).performClick()
        assertEquals("MatchingView", nextName(signUp))

        Help.Next = false
        val help = launch(Help::class.java)
        assertEquals(View.GONE, help.findViewById<Button>(R.id.SkipButton).visibility)
        help.findViewById<Button>(R.id.Back).performClick()
        assertTrue(help.isFinishing)
    }
}
