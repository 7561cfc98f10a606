/*
 * Tests PicturesSignup's photo slots against the app's storage and database. A picture chosen in
 * the gallery is cropped by CropImageActivity, stored under the user's ProfileImages, and recorded
 * as {URL, Name} under Photos/<slot>. setUp signs in a user whose uid names both the storage
 * folder and the database path. pickAndCrop plays both returns by hand, answering the gallery pick
 * and then feeding back the result of a cropper built from the screen's own request. Other tests
 * cover an empty screen, a missing permission, cancelled steps, and the popup on a full slot.
 */
package com.Valralio.valralio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.Valralio.valralio.Activities.PicturesSignup
import com.Valralio.valralio.Activities.VerificationClass
import com.google.firebase.database.FirebaseDatabase
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Profile photos on PicturesSignup (gallery, crop, storage, "Photos"/<slot>). */
@RunWith(RobolectricTestRunner::class)
class PicturesSignupTest {
    private lateinit var uid: String

    @Before fun setUp() {
        resetApp()
        uid = signIn("""{"User First Name":"Ann"}""")
    }

    /**
     * Gathers the text of every TextView under v, depth first, so a message can be found without
     * knowing its view ID.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Stored files sit at firebase-storage/<uid>/ProfileImages/<name> under the app's files dir;
     * name is placed into the path as text, so a value read from the database can be passed
     * straight in.
     */
    private fun stored(name: Any?) = File(RuntimeEnvironment.getApplication().filesDir, "firebase-storage/$uid/ProfileImages/$name")

    /** A picture already uploaded under [name]: its file in storage and its {URL, Name} entry. */
    private fun uploaded(name: String) = stored(name).let {
        // The folder is made and one byte written so that the file exists and isFile holds, and
        // the returned JSON points its URL at that file.
        it.parentFile!!.mkdirs()
        it.writeBytes(byteArrayOf(1))
        """{"URL":"${Uri.fromFile(it)}","Name":"$name"}"""
    }

    private fun slot(a: Activity, id: Int) = a.findViewById<ImageButton>(id)

    /**
     * A slot counts as empty when its drawable was created from R.drawable.camera.
     */
    private fun showsCamera(a: Activity, id: Int) = shadowOf(slot(a, id).drawable).createdFromResId == R.drawable.camera

    /** The user picks a small picture in the gallery, and the cropper cuts it; [meanwhile] runs as the upload starts. */
    private fun pickAndCrop(a: PicturesSignup, meanwhile: () -> Unit = {}) {
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // An 8 by 6 green bitmap with one red pixel is saved as a PNG in the cache dir, and its
        // file URI is returned as the gallery pick.
        val picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN); setPixel(2, 2, Color.RED) }
        val file = File(a.cacheDir, "gallery.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        val request = shadowOf(a).nextStartedActivityForResult
        // The cropper runs on the intent the screen started, and its result code and intent are
        // passed back as if it had finished.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        shadowOf(a).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // meanwhile runs after the crop result is delivered but before idle, while the upload has
        // not yet completed.
        meanwhile()
        idle()
    }

    private fun waitFor(check: () -> Boolean) {
        // Polls up to 100 times, 20 ms apart, idling each time, which is about 2 seconds in all;
        // on timeout it returns without failing and leaves the check to the assertion that
        // follows.
        repeat(100) { if (check()) return; Thread.sleep(20); idle() }
    }

    @Test fun pickedPictureIsCroppedUploadedShownAndContinueOpensVerification() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = launch(PicturesSignup::class.java)
        assertTrue(showsCamera(a, R.id.FirstPhoto))
        slot(a, R.id.SecondPhoto).performClick()
        idle()
        pickAndCrop(a)
        // The first picture becomes the main one, whichever slot was tapped.
        val first = read("users/$uid/Photos/First") as Map<*, *>
        assertEquals(Uri.fromFile(stored(first["Name"])).toString(), first["URL"])
        assertTrue(stored(first["Name"]).isFile)
        assertNull(read("users/$uid/Photos/Second"))
        waitFor { !showsCamera(a, R.id.FirstPhoto) }
        assertFalse(showsCamera(a, R.id.FirstPhoto))
        // Next is cleared before Continue, so a true value afterwards can only come from this
        // click.
        VerificationClass.Next = false
        a.findViewById<Button>(R.id.Continue).performClick()
        idle()
        assertEquals("VerificationClass", nextName(a))
        assertTrue(VerificationClass.Next)
    }

    /** A full slot tapped while an upload runs keeps its picture; the upload lands in the slot it was started for. */
    @Test fun aSlotTappedDuringAnUploadKeepsItsPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        FirebaseDatabase.loadJson("users/$uid/Photos", """{"First":${uploaded("one")}}""")
        val a = launch(PicturesSignup::class.java)
        slot(a, R.id.ThirdPhoto).performClick()
        idle()
        // The tap on the full First slot lands while the Third upload is pending; First keeps
        // "one" and the upload still goes to Third.
        pickAndCrop(a) { slot(a, R.id.FirstPhoto).performClick() }
        assertEquals("one", read("users/$uid/Photos/First/Name"))
        assertTrue(stored(read("users/$uid/Photos/Third/Name")).isFile)
    }

    @Test fun emptyScreenGuards() {
        val a = launch(PicturesSignup::class.java)
        a.findViewById<Button>(R.id.Continue).performClick()
        idle()
        // With no pictures, Continue shows the message and opens nothing.
        assertTrue(texts(a.window.decorView).contains("Please add at least 1 picture"))
        assertNull(nextName(a))
        // Without the storage permission a tap asks for it and opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        slot(a, R.id.ThirdPhoto).performClick()
        idle()
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // The permission request is itself started as an activity with ACTION_REQUEST_PERMISSIONS,
        // and no gallery pick follows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        // A gallery left without a picture starts no crop; a cancelled crop uploads nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        slot(a, R.id.ThirdPhoto).performClick()
        idle()
        val pick = shadowOf(a).nextStartedActivityForResult
        // A cancelled gallery pick starts no crop.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(a).nextStartedActivityForResult)
        // A successful pick starts the crop, and cancelling the crop leaves Photos unset.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///gallery.png")))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(read("users/$uid/Photos"))
    }

    @Test fun fullSlotOffersSetMainDeleteAndCancel() {
        FirebaseDatabase.loadJson("users/$uid/Photos", """{"First":${uploaded("one")},"Second":${uploaded("two")}}""")
        val a = launch(PicturesSignup::class.java)
        // The popup buttons in order: 0 is SetMain, 1 is Delete, 2 is Cancel.
        val popup = listOf(R.id.SetMain, R.id.Delete, R.id.Cancel).map { a.findViewById<Button>(it) }
        fun tapSecond() { slot(a, R.id.SecondPhoto).performClick(); idle() }
        tapSecond()
        assertTrue(popup.all { it.visibility == View.VISIBLE })
        // While the popup is open, the other slots and Continue are disabled.
        assertFalse(slot(a, R.id.FirstPhoto).isEnabled || a.findViewById<Button>(R.id.Continue).isEnabled)
        popup[2].performClick()
        assertTrue(popup.all { it.visibility == View.GONE } && slot(a, R.id.FirstPhoto).isEnabled)
        // Set main swaps the slot with "First".
        tapSecond()
        popup[0].performClick()
        idle()
        assertEquals("two", read("users/$uid/Photos/First/Name"))
        // Set main swaps the two entries: "two" becomes First, and "one" moves to Second with its
        // URL.
        assertEquals(mapOf("URL" to Uri.fromFile(stored("one")).toString(), "Name" to "one"), read("users/$uid/Photos/Second"))
        // Delete removes the stored file and the entry; the slot shows the camera again.
        tapSecond()
        popup[1].performClick()
        idle()
        // After the swap Second holds "one", so Delete removes stored("one") and the Second entry,
        // while First keeps "two".
        assertFalse(stored("one").exists())
        assertNull(read("users/$uid/Photos/Second"))
        assertEquals("two", read("users/$uid/Photos/First/Name"))
        assertTrue(showsCamera(a, R.id.SecondPhoto) && slot(a, R.id.SecondPhoto).isEnabled)
    }
}
