package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the database back at its seed, nobody signed in, Facebook's provider started as Android would. */
fun resetApp() {
    Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    FirebaseDatabase.reloadSeed()
    FirebaseAuth.getInstance().signOut()
}

/** Signs a user in through the Auth stand-in and stores [user] (JSON) as its node; returns the uid. */
fun signIn(user: String? = null, token: String = "tester"): String {
    FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token))
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    if (user != null) FirebaseDatabase.loadJson("users/$uid", user)
    return uid
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts [type] as the app would and lets the main Looper run. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    val activity = (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup().get()
    idle()
    return activity
}

/** The next activity [from] started, launched in turn; fails when none was started. */
fun next(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
    return launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
}

/** The class name of the next activity [from] started, or null. */
fun nextName(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')
