/*
 * Runs the login screen, which offers phone-number sign-in and Facebook sign-in backed by Firebase
 * Authentication. On creation it signs out of Firebase and Facebook, fills the image slider and
 * its dot indicator, turns two phrases of the terms text into links, and wires press effects and
 * click handlers onto both buttons. On a successful Facebook login, a Graph request fetches the
 * email into email while, at the same time, the access token is exchanged for a Firebase
 * credential. After Firebase sign-in, a one-time read of users/<uid> sends users that have an
 * Active child to MainActivity and everyone else to PledgeAgree. Facebook results reach the
 * registered callback only because onActivityResult forwards them to mCallbackManger.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.Valralio.valralio.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import me.relex.circleindicator.CircleIndicator3

class LoginPage : AppCompatActivity() {

    /**
     * Assigned in onCreate before anything else uses it, so onRestart and
     * handleFacebookAccessToken rely on onCreate having run.
     */
    private lateinit var mAuth : FirebaseAuth
    /**
     * Created in onCreate and fed by onActivityResult; without that forwarding the
     * FacebookCallback below never fires.
     */
    private lateinit var mCallbackManger : CallbackManager
    /**
     * Keeps this placeholder when the Graph response object is null; it is copied into
     * DOB.userEmail only for users without an Active record.
     */
    var email : String = "Please add your email!"

    /**
     * Coming back to this screen signs out of both services, restores both button backgrounds and
     * hides the spinner, so a previously started login does not carry over.
     */
    override fun onRestart() {
        super.onRestart()
        mAuth.signOut()
        LoginManager.getInstance().logOut()
        findViewById<View>(R.id.Facebook).setBackgroundResource(R.drawable.buttonroundedfacebook)
        findViewById<View>(R.id.Phone_Number).setBackgroundResource(R.drawable.button_rounded_white)
        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_page)

        mAuth = FirebaseAuth.getInstance()
        // Signing out on every creation means each visit starts with no Firebase user.
        mAuth.signOut()

        MatchingView.setHelp(true)

        LoginManager.getInstance().logOut()

        // The list order is the order of the slides in the pager.
        val images : List<Int> = listOf(
            R.drawable.first,
            R.drawable.second,
            R.drawable.third,
            R.drawable.fourth,
            R.drawable.fifth,
            R.drawable.sixth
        )

        // Initialises the Facebook SDK before the callback manager and LoginManager are used.
        FacebookSdk.sdkInitialize(applicationContext)

        mCallbackManger = CallbackManager.Factory.create()

        var viewPagerAdapter = ViewPagerAdapter(images)

        findViewById<ViewPager2>(R.id.FrontPageSlider).setAdapter(viewPagerAdapter)
        // The indicator is bound to the same ViewPager2, so its dots follow the slides.
        findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).setViewPager(findViewById<ViewPager2>(R.id.FrontPageSlider))

        val textView = findViewById<TextView>(R.id.termsPrivacy)
        makeTextLink(
            this,
            textView,
            "Terms and Conditions",
            "https://app.example/terms/",
            true,
            Color.parseColor("#491005")
        )

        // This looks up the same TextView again; makeTextLink builds from the view's current text,
        // which already carries the terms span, so both links end up on one view.
        val textViewPrivacy = findViewById<TextView>(R.id.termsPrivacy)
        makeTextLink(
            this,
            textViewPrivacy,
            "Privacy Policy.",
            "https://app.example/privacy/",
            true,
            Color.parseColor("#491005")
        )

        // Gives press feedback only: on press the outer Phone_Number view turns light gray and the
        // button is darkened, and release or cancel restores both.
        findViewById<Button>(R.id.Phone_Number_Button).setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.Phone_Number).setBackgroundResource(R.drawable.buttonroundedlightgray)
                    // SRC_ATOP paints the translucent black filter only over the button's own
                    // pixels, which darkens it while pressed. The ACTION_UP and ACTION_CANCEL
                    // branch clears the filter again.
                    v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    findViewById<View>(R.id.Phone_Number).setBackgroundResource(R.drawable.button_rounded_white)
                    v.background.clearColorFilter()
                    v.invalidate()
                }
            }
            // Returning false leaves the event unconsumed, so the click listener set below still
            // fires.
            false

        }

        findViewById<Button>(R.id.Facebook_Button).setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.Facebook).setBackgroundResource(R.drawable.buttonroundedlightgray)
                    v.background.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    findViewById<View>(R.id.Facebook).setBackgroundResource(R.drawable.buttonroundedfacebook)
                    v.background.clearColorFilter()
                    v.invalidate()
                }
            }
            false
        }

        findViewById<Button>(R.id.Phone_Number_Button).setOnClickListener(View.OnClickListener{
            startActivity(Intent(this, LoginNumber::class.java))
        })

        findViewById<Button>(R.id.Facebook_Button).setOnClickListener(View.OnClickListener{

            // Starts the Facebook login; the outcome comes back through onActivityResult to the
            // callback registered next.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
            LoginManager.getInstance().registerCallback(mCallbackManger, object: FacebookCallback<LoginResult> {

                override fun onSuccess(result: LoginResult) {
                    val request = GraphRequest.newMeRequest(
                        result.accessToken
                    ) { `object`, response ->
                        try {
                            // A null object keeps the placeholder; a response without an email
                            // field throws inside getString, and the empty catch then leaves email
                            // unchanged.
                            email = if (`object` != null)
                                `object`.getString("email")
                            else
                                 ("Please add your email!")
                        } catch (e: Exception) {
                        }
                    }
                    // Asks the Graph API for the email field only.
                    var parameters = Bundle()
                    parameters.putString("fields", "email");
                    request.parameters = parameters;
                    request.executeAsync();

                    // Runs alongside the Graph request, so the value DOB receives is whatever
                    // email holds when the database read returns.
                    handleFacebookAccessToken(result.accessToken);

                    // The spinner stays visible until a new screen opens or a failure path hides
                    // it.
                    findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.VISIBLE

                }

                // A cancelled or failed login only hides the spinner; no message is shown.
                override fun onCancel() {
                    findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                }

                override fun onError(error: FacebookException) {
                    findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                }
            })
        })
    }

    // Turns the first occurrence of linkText inside the TextView into a clickable link opening URL.
    private fun makeTextLink(page : LoginPage, textView: TextView, linkText: String, URL: String, underline: Boolean, color: Int?, action: (() ->Unit)? = null){
        // Builds from the view's current text so spans added by earlier calls are kept; linkText
        // must occur in the text, and only its first occurrence becomes a link.
        val spannableString = SpannableString(textView.text)
        // A null color falls back to the TextView's current text color.
        val textColor = color ?: textView.currentTextColor

        object : ClickableSpan() {
            override fun onClick(widget : View) {
                action?.invoke()
                // The optional action runs on every tap, but only http or https URLs open in an
                // ACTION_VIEW activity.
                if (URL.startsWith("https://") || URL.startsWith("http://")) {
                    val  parsedURL = Uri.parse(URL);
                    val openLink = Intent((Intent.ACTION_VIEW),parsedURL);
                    page.startActivity(openLink);
                }
            }

            override fun updateDrawState(ds : TextPaint)
            {
                super.updateDrawState(ds)
                // Replaces the default link style with the requested underline flag and color.
                ds.isUnderlineText = underline
                ds.color = textColor
            }

        }.apply { spannableString.setSpan(this, spannableString.indexOf(linkText),  spannableString.indexOf(linkText) + linkText.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE) }
        textView.text = spannableString
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped link from getting a colored background.
        textView.highlightColor = Color.TRANSPARENT
    }

    /**
     * Exchanges a Facebook access token for a Firebase sign-in, then routes the user based on
     * whether their database record marks them Active.
     */
    fun handleFacebookAccessToken(token : AccessToken)
    {
        val credential : AuthCredential = FacebookAuthProvider.getCredential(token.token)

        // Passing the activity scopes the listener to it, so the Task API removes the listener
        // when the activity stops.
        mAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->

            if(task.isSuccessful) {
                Help.Next = true
                val startIntent : Intent = Intent(this, PledgeAgree::class.java)
                val loggedOnIntent : Intent = Intent(this, MainActivity::class.java)
                var user = mAuth.currentUser
                // A successful sign-in is expected to leave a current user, hence the non-null
                // assertion.
                val userID : String = user!!.uid
                var ref = Firebase.database.reference.child("users").child(userID)

                // Reads users/<uid> once rather than listening for later changes.
                ref.addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {

                        // An Active child marks a user who has already finished setup, so they go
                        // straight to MainActivity.
                        if(snapshot.hasChild("Active")){
                            startActivity(loggedOnIntent)
                        }
                        else
                        {
                            // New users carry their email and sign-in method into the next steps
                            // through DOB before PledgeAgree opens.
                            DOB.userEmail = email
                            DOB.signIn = "Facebook"
                            startActivity(startIntent)
                        }
                    }

                    // A failed database read hides the spinner and shows a short toast, leaving
                    // the user on this screen.
                    override fun onCancelled(error: DatabaseError) {
                        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                        Toast.makeText(this@LoginPage, "It failed", Toast.LENGTH_SHORT).show()
                    }

                })



            } else {
                // A failed Firebase sign-in also hides the spinner and shows the same toast.
                findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility = View.GONE
                Toast.makeText(this, "It failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards every activity result to the callback manager, which invokes the
        // FacebookCallback registered at the button click.
        mCallbackManger.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }






}
