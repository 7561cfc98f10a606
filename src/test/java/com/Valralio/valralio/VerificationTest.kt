/*
 * Tests photo verification on VerificationClass. A shadow ImageDecoder returns real pixels. The
 * camera is played by writing a small PNG to the output Uri the app supplies, and the cropper runs
 * as a real activity whose result is handed back. The tests then check the status and request
 * texts, the "VerifyImage" node, the stored files, and where Skip leads at each sign-up step.
 * VerificationClass.Next is set before each launch; when it is false, the Skip button is hidden.
 */
package com.Valralio.valralio

import android.app.Activity
import android.content.ContentResolver
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Robolectric's legacy ImageDecoder gives pictures without pixels; this decodes a content Source as BitmapFactory does. */
@Implements(ImageDecoder::class)
class PixelImageDecoder : ShadowImageDecoder() {
    companion object {
        /**
         * Reads the Source's private resolver and Uri by reflection, opens that Uri and decodes it
         * with BitmapFactory, so a picture written by takePicture comes back with its pixels. A
         * Source lacking those fields makes the reflection throw, and a null stream fails on !!.
         */
        @JvmStatic @Implementation
        fun decodeBitmap(src: ImageDecoder.Source): Bitmap =
            ReflectionHelpers.getField<ContentResolver>(src, "mResolver").openInputStream(ReflectionHelpers.getField(src, "mUri"))!!.use(BitmapFactory::decodeStream)
    }
}

/** Photo verification on VerificationClass (status, example, camera, crop, face check, "VerifyImage", Skip). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PixelImageDecoder::class])
class VerificationTest {
    @Before fun setUp() {
        resetApp()
        // FileProvider keeps the first test's folders in a static cache; each test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * Collects every TextView's text under v, depth first, to find a message anywhere in the
     * window without knowing which view shows it.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The folder under the app's files where the user's uploaded pictures are kept; its listing is
     * compared with VerifyImage's Name.
     */
    private fun stored(uid: String) = File(RuntimeEnvironment.getApplication().filesDir, "firebase-storage/$uid/ProfileImages")

    /** The camera writes a small picture (one flat colour or not) to the EXTRA_OUTPUT Uri; then the cropper runs. */
    private fun takePicture(a: Activity, flat: Boolean) {
        val camera = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // An 8 by 8 blue picture. With flat = false, one white pixel is set at (4, 4); only the
        // flat picture is expected to fail the face check.
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        if (!flat) picture.setPixel(4, 4, Color.WHITE)
        a.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // RESULT_OK with no data intent: the app finds the picture at the Uri it gave, as with a
        // real camera.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        // The app then asks for a crop; the test runs CropImageActivity on that request and feeds
        // back its result code and intent as the answer.
        val request = shadowOf(a).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        shadowOf(a).receiveResult(request.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
    }

    private fun verify(a: Activity, flat: Boolean) {
        a.findViewById<Button>(R.id.VerifyButton).performClick()
        takePicture(a, flat)
    }

    @Test fun signUpUserTakesCroppedFacePictureAndItIsUploaded() {
        val uid = signIn("""{"User First Name":"Ann"}""")
        VerificationClass.Next = true
        val a = launch(VerificationClass::class.java)
        assertEquals("Not verified", text(a, R.id.VerifyStatus))
        // Launching writes ProfileVerified false and a chosen VerifiedImageUsed, whose description
        // fills the request text.
        assertEquals(false, read("users/$uid/ProfileVerified"))
        val used = read("users/$uid/VerifiedImageUsed")
        assertEquals("Please upload a picture like the example showing " +
            read("VerificationImages/Verification Images/$used/Description"), text(a, R.id.VerifyRequest))
        verify(a, flat = false)
        val image = read("users/$uid/VerifyImage") as Map<*, *>
        // The URL is the file Uri of the stored picture named by Name, and the folder holds only
        // that one file.
        assertEquals(Uri.fromFile(File(stored(uid), image["Name"] as String)).toString(), image["URL"])
        assertEquals(listOf(image["Name"]), stored(uid).list()!!.toList())
        assertTrue(text(a, R.id.VerifyRequest).startsWith("Please wait being verified"))
        assertEquals("Next", text(a, R.id.SkipButton))
    }

    @Test fun faceCheckReplacementAndVerifiedStatus() {
        val uid = signIn("""{"ProfileVerified":false,"VerifiedImageUsed":2}""")
        VerificationClass.Next = false
        val a = launch(VerificationClass::class.java)
        // VerifiedImageUsed 2 describes a peace sign; with Next false there is no Skip button.
        assertEquals("Please upload a picture like the example showing a peace sign", text(a, R.id.VerifyRequest))
        assertEquals(View.GONE, a.findViewById<Button>(R.id.SkipButton).visibility)
        verify(a, flat = true)
        // A flat picture shows "No face detected" and nothing is stored.
        assertTrue(texts(a.window.decorView).contains("No face detected"))
        assertNull(read("users/$uid/VerifyImage"))
        verify(a, flat = false)
        val first = read("users/$uid/VerifyImage/Name")
        // A new picture replaces the earlier one, in storage too.
        verify(a, flat = false)
        val second = read("users/$uid/VerifyImage/Name")
        assertFalse(first == second)
        assertEquals(listOf(second), stored(uid).list()!!.toList())

        // Once the node says verified, a new launch shows the verified status and hides the verify
        // button.
        FirebaseDatabase.loadJson("users/$uid/ProfileVerified", "true")
        val verified = launch(VerificationClass::class.java)
        assertTrue(text(verified, R.id.VerifyStatus).startsWith("You're Verified"))
        assertEquals(View.GONE, verified.findViewById<Button>(R.id.VerifyButton).visibility)
    }

    /** Skip in sign-up for a user with [user]'s data: the dialog's positive button, then the screen that opens. */
    private fun skip(user: String, location: String? = null): Pair<VerificationClass, String?> {
        // Each call resets the app first, so one test can try several users.
        resetApp()
        signIn(user)
        if (location != null) FirebaseDatabase.loadJson("location/b1", location)
        VerificationClass.Next = true
        val a = launch(VerificationClass::class.java)
        a.findViewById<Button>(R.id.SkipButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return a to nextName(a)
    }

    @Test fun skipAsksAndMovesOnAsTheUsersDataSays() {
        val verify = """"VerifyImage":{"URL":"file:///v.jpg","Name":"v"}"""
        // done adds a batch id to the verification picture; geo is that batch's location entry.
        val done = """$verify,"BatchID":"b1""""
        val geo = """{"g":"dr5regw3pp","l":[40.7,-74.0]}"""
        // A picture only, or a picture and batch without a location entry, leads to
        // LocationActivity; with the location entry, an empty Bio gives AboutMeInterests and a
        // filled one gives Help.
        assertEquals("LocationActivity", skip("{$verify}").second)
        assertEquals("LocationActivity", skip("{$done}").second)
        assertEquals("AboutMeInterests", skip("""{$done,"Bio":"","Interests":"chess"}""", geo).second)
        assertEquals("Help", skip("""{$done,"Bio":"Hi","Interests":"chess"}""", geo).second)
        // Without a verification picture the dialog's button opens the camera instead.
        val (a, next) = skip("{}")
        assertNull(next)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).nextStartedActivityForResult.intent.action)
    }
}
