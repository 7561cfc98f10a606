/*
 * Exercises LoginPage under Robolectric: the front slider and its indicator, the two links in the
 * terms line, the phone and Facebook buttons, and handleFacebookAccessToken for new and returning
 * users. Each test starts from resetApp and launches the screen. It then acts on the screen and
 * calls idle, so the queued database and sign-in work finishes before nextName reads which screen
 * was started. A Facebook token with no email set on the page leads to the "Please add your
 * email!" placeholder in DOB.userEmail. A user signed in earlier under the same token, with
 * "Active" set to "true", skips PledgeAgree and goes to MainActivity.
 */
package com.Valralio.valralio

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.Valralio.valralio.Activities.DOB
import com.Valralio.valralio.Activities.LoginPage
import com.facebook.AccessToken
import me.relex.circleindicator.CircleIndicator3
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginPageTest {
    @Before fun setUp() = resetApp()

    /**
     * Builds an AccessToken whose token string is [value]; the tests tell new and returning
     * Facebook users apart only by this string, which
     * facebookTokenOfAnActiveUserGoesToMainActivity also passes to signIn.
     */
    private fun token(value: String) = AccessToken(value, "0000000000000000", "42", null, null, null, null, null, null, null)

    /** Clicks the ClickableSpan over [text] in the Terms/Privacy line and returns the URL it opened. */
    private fun clickLink(page: LoginPage, text: String): String? {
        val view = page.findViewById<TextView>(R.id.termsPrivacy)
        val spanned = view.text as Spanned
        val at = spanned.toString().indexOf(text)
        // single() fails the test unless exactly one ClickableSpan covers the phrase found at that
        // offset.
        spanned.getSpans(at, at + text.length, ClickableSpan::class.java).single().onClick(view)
        // Only an ACTION_VIEW start counts as an opened link, and any other started activity gives
        // null; reading nextStartedActivity takes that entry, so the second link check sees only
        // its own intent.
        return shadowOf(page).nextStartedActivity.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    @Test
    fun loginPageOffersSliderLinksPhoneAndFacebook() {
        val page = launch(LoginPage::class.java)
        // The slider adapter and the circle indicator must agree on six pages.
        assertEquals(6, page.findViewById<ViewPager2>(R.id.FrontPageSlider).adapter!!.itemCount)
        assertEquals(6, page.findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).childCount)
        assertEquals("https://app.example/terms/", clickLink(page, "Terms and Conditions"))
        assertEquals("https://app.example/privacy/", clickLink(page, "Privacy Policy."))

        page.findViewById<Button>(R.id.Phone_Number_Button).performClick()
        assertEquals("LoginNumber", nextName(page))

        page.findViewById<Button>(R.id.Facebook_Button).performClick()
        val facebook = shadowOf(page).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", facebook.intent.component!!.className)
        assertEquals(64206, facebook.requestCode)

        // The email is set before the token is handed in; the assertions below show that it is
        // carried into DOB.userEmail, with DOB.signIn recorded as "Facebook".
        page.email = "new@example.com"
        page.handleFacebookAccessToken(token("fb-new"))
        idle()
        assertEquals("PledgeAgree", nextName(page))
        assertEquals("new@example.com", DOB.userEmail)
        assertEquals("Facebook", DOB.signIn)
    }

    @Test
    fun newFacebookUserBeforeTheEmailReplyReachesPledgeAgree() {
        val page = launch(LoginPage::class.java)
        page.handleFacebookAccessToken(token("fb-no-email"))
        idle()
        assertEquals("PledgeAgree", nextName(page))
        assertEquals("Please add your email!", DOB.userEmail)
    }

    @Test
    fun facebookTokenOfAnActiveUserGoesToMainActivity() {
        signIn("""{"Active": "true", "User First Name": "Ann"}""", token = "fb-old")
        val page = launch(LoginPage::class.java)
        page.email = "old@example.com"
        page.handleFacebookAccessToken(token("fb-old"))
        idle()
        assertEquals("MainActivity", nextName(page))
    }
}
