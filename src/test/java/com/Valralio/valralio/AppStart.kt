package com.Valralio.valralio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Valralio.valralio.Activities.MainActivity
import com.facebook.internal.FacebookInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a device would: the launcher activity first, then each activity it starts in
 * turn, until the app waits for the user. Prints the screen showing and its visible texts.
 * Run by name only: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Android starts the manifest's providers with the process; Robolectric leaves this one out.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            // Runs the queued work, including database callbacks, before checking for the next
            // start.
            shadowOf(Looper.getMainLooper()).idle()
            // When no further activity is started, the app is waiting for the user and the loop
            // ends.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // Built from the started intent, so its extras reach the next screen.
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Showing: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // isShown also checks ancestors, so a hidden parent hides all its texts.
        !view.isShown -> emptyList()
        // Blank texts are left out of the printout.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
