/*
 * Drives the delete-account screen under Robolectric from the settings row that reaches it,
 * through the Yes button and the reason popup, then checks the database, the stored files, the
 * sign-in state and the navigation that follow. Each test seeds a signed-in user and any linked
 * records with signIn and FirebaseDatabase.loadJson, then calls open and, where a reason is
 * picked, chooseReason. The assertions run only after chooseReason has idled twice, so the delete
 * callbacks have had their turn. The cases are full removal, closing without deleting, a user with
 * no links, and a failed read that must leave the account in place.
 */
package com.Valralio.valralio

import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.Valralio.valralio.Activities.DeleteAccount
import com.Valralio.valralio.Activities.EditSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {
    /**
     * Called before each test, so every test seeds its own user instead of seeing the previous
     * test's records.
     */
    @Before
    fun setUp() = resetApp()

    /** Settings' "Delete Account" row opens the screen, as the app reaches it. */
    private fun open(): DeleteAccount {
        val settings = launch(EditSettings::class.java)
        // 19 is the position of the Delete Account row in the settings list; EditSettingsTest also
        // asserts that row 19 starts DeleteAccount.
        settings.onSendAppSettingsClickListener(19)
        // The cast fails the test at once if that row starts any other screen.
        return next(settings) as DeleteAccount
    }

    /** Taps Yes and picks the reason at [position] of the popup's list (an androidx PopupMenu, which ShadowPopupMenu doesn't see). */
    private fun chooseReason(screen: DeleteAccount, position: Int) {
        screen.findViewById<Button>(R.id.Yes).performClick()
        idle()
        val list = popupList()
        // The row view, its position and the adapter's id are passed together, as a real tap would
        // report them. Position 1 files under the first reason asserted below, 3 under Other and 0
        // under No longer searching.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        // The second idle lets the deletion callbacks run before the caller asserts.
        idle()
    }

    /**
     * Uploads two bytes at path and returns the local file the storage keeps under
     * filesDir/firebase-storage. Asserting that the file exists first means a later check that it
     * is gone cannot pass just because it was never written.
     */
    private fun store(path: String): File {
        Firebase.storage.reference.child(path).putBytes(byteArrayOf(1, 2))
        return File(RuntimeEnvironment.getApplication().filesDir, "firebase-storage/$path").also { assertTrue(it.isFile) }
    }

    @Test
    fun reasonIsStoredAndTheClientSideChainRemovesTheAccount() {
        // The user links to a liked user, a liker, a match with a shared chat room, a location
        // batch and three images. Each link is mirrored on the other side below, so the test can
        // see both sides removed.
        val uid = signIn("""{"BatchID":"b1","Photos":{"First":{"Name":"p1"},"Third":{"Name":"p3"}},"VerifyImage":{"Name":"v1"},
            "User Likes":{"liked":"liked"},"Personally Liked":{"liker":"liker"},"Matches":{"match":"match"},
            "Chat Rooms":{"r1":{"Matched With":"match","Chat Room ID":"r1"}}}""")
        // The second entry, other, belongs to someone else and must survive: only this user's
        // entry is removed from Personally Liked.
        FirebaseDatabase.loadJson("users/liked", """{"Personally Liked":{"$uid":"$uid","other":"other"}}""")
        FirebaseDatabase.loadJson("users/liker", """{"User Likes":{"$uid":"$uid"},"Name":"C"}""")
        FirebaseDatabase.loadJson("users/match", """{"Matches":{"$uid":"$uid"},"Chat Rooms":{"r1":{"Chat Room ID":"r1"}},"Name":"D"}""")
        FirebaseDatabase.loadJson("location/b1", """{"g":"s0","l":{"0":1.0,"1":2.0}}""")
        FirebaseDatabase.loadJson("Chat Room/r1", """{"User1":"$uid"}""")
        // The file paths use the Name values from Photos and VerifyImage, so the images must be
        // found under ProfileImages by those names.
        val files = listOf(store("$uid/ProfileImages/p1"), store("$uid/ProfileImages/p3"), store("$uid/ProfileImages/v1"))

        val screen = open()
        chooseReason(screen, 1)

        // Under the reason there is one entry for the user, keyed by a generated id that is also
        // written inside the entry as uuid.
        val entries = read("Deleted Account Questionnaire/I met someone on Valralio/$uid") as Map<*, *>
        val (id, entry) = entries.entries.single()
        assertEquals(id, (entry as Map<*, *>)["uuid"])
        // Passing the path as the message names the image that was left behind.
        files.forEach { assertFalse(it.path, it.exists()) }
        assertNull(read("location/b1"))
        assertEquals(mapOf("other" to "other"), read("users/liked/Personally Liked"))
        assertNull(read("users/liker/User Likes"))
        assertNull(read("users/match/Matches"))
        assertNull(read("users/match/Chat Rooms"))
        assertNull(read("Chat Room/r1"))
        // The user's own node and the signed-in session are both gone as well.
        assertNull(read("users/$uid"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        val login = shadowOf(screen).nextStartedActivity
        assertEquals("com.Valralio.valralio.Activities.LoginPage", login.component!!.className)
        // Only the two task flags are masked out and compared, so other flags on the intent don't
        // affect the check. Together they clear the back stack, so Back cannot return to the
        // deleted account.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun noAndBackCloseTheScreenWithoutDeleting() {
        val uid = signIn("""{"Name":"A"}""")
        // Each button gets a fresh screen, since the first click finishes the screen it is on.
        for (id in listOf(R.id.No, R.id.Back_Button)) {
            val screen = open()
            screen.findViewById<Button>(id).performClick()
            assertTrue(screen.isFinishing)
        }
        // No reason was picked, so the questionnaire stays empty and the user's record stays.
        assertNull(read("Deleted Account Questionnaire"))
        assertNotNull(read("users/$uid"))
    }

    @Test
    fun aUserWithNothingLinkedIsStillRemovedAndSignedOut() {
        val uid = signIn("""{"Name":"A"}""")
        val screen = open()
        // Position 3 is Other. With no likes, matches, rooms, images or location, the chain still
        // runs to the end and signs the user out.
        chooseReason(screen, 3)
        assertNotNull(read("Deleted Account Questionnaire/Other/$uid"))
        assertNull(read("users/$uid"))
        assertEquals("LoginPage", nextName(screen))
    }

    /** The chain stops with the account kept, and the screen is handed back: no spinner, touch allowed, a message. */
    @Test
    fun aFailedReadStopsTheChainAndKeepsTheUser() {
        val uid = signIn("""{"Name":"A","Matches":{"match":"match"}}""")
        // Reading Matches fails, so the chain stops partway; the reason is already stored at that
        // point, as the next assertion shows.
        FirebaseDatabase.failReads("users/$uid/Matches")
        val screen = open()
        chooseReason(screen, 0)
        assertNotNull(read("Deleted Account Questionnaire/No longer searching/$uid"))
        assertNotNull(read("users/$uid/Name"))
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        // No screen is started, the progress bar is hidden and the not-touchable window flag is
        // cleared.
        assertNull(nextName(screen))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBardelete).visibility)
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertEquals("Account not deleted. \nPlease try again later.", snackbar(screen))
    }
}
