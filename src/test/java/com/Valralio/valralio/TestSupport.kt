package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
    // currentUser is read at once, with no idle, so the sign-in must already be done; otherwise !!
    // fails.
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    // With a null user, the node already stored for this uid is kept.
    if (user != null) FirebaseDatabase.loadJson("users/$uid", user)
    return uid
}

/**
 * Runs every task queued on the main Looper, so database callbacks and posted work finish before
 * the asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts [type] as the app would and lets the main Looper run. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    // setup() takes the activity through create, start, resume and visible; idle then runs what
    // those steps posted.
    val activity = (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup().get()
    idle()
    return activity
}

/** The next activity [from] started, launched in turn; fails when none was started. */
fun next(from: Activity): Activity {
    // nextStartedActivity removes the intent it returns, so each started activity is followed only
    // once.
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
    // The intent is passed on so its extras reach the new activity; !! fails on an intent without
    // a component.
    return launch(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
}

/** The class name of the next activity [from] started, or null. */
fun nextName(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.shortClassName?.substringAfterLast('.')

/** The value at [path] in the database replacement, read once as the app reads it. */
fun read(path: String): Any? {
    // Stays null both for a missing path and for a cancelled read.
    var value: Any? = null
    Firebase.database.reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

/** The text of the snackbar showing on [activity], or null. */
fun snackbar(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/** The list of the popup menu showing last. */
fun popupList(): AdapterView<*> {
    fun find(v: View): AdapterView<*>? = if (v is AdapterView<*>) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
}

/** Row [position] of the settings list on [screen], laid out in a list tall enough for every row. */
fun settingsRow(screen: Activity, position: Int): View {
    val list = screen.findViewById<RecyclerView>(R.id.SettingsRecyclerView)
    // 9000 pixels tall so every row gets bound. An unbound row has no view holder, and the !!
    // below fails.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 9000)
    idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
