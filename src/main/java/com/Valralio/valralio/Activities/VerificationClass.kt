/*
 * Runs photo verification: a camera shot goes to a temp file, is cropped square, and is checked on
 * the device for at least one face. It is then uploaded to Firebase Storage and recorded under the
 * user's VerifyImage node with its URL and name. On open, checkVerification reads the user record
 * once to show the verified state, the example picture to copy (reusing the stored
 * VerifiedImageUsed index or picking a random one through notVerified) and any picture already
 * submitted. Control runs getPicture, takePicture, launchImageCrop, resultLauncher, detectFaces,
 * with the file-level photoFile carrying the capture target between the first two steps. The skip
 * button reads the same record to choose the next screen.
 */
package com.Valralio.valralio.Activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.google.firebase.storage.ktx.storage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.IOException
import java.util.UUID

//to make sure image is taken from cam
lateinit var photoFile: File

/**
 * Both result launchers are registered as property initializers, which runs before the activity is
 * created, as registerForActivityResult requires.
 */
class VerificationClass : AppCompatActivity() {

    /**
     * Because the camera was given EXTRA_OUTPUT, the image is already in photoFile. So the
     * returned intent is ignored, and the URI is rebuilt from that file with the same FileProvider
     * authority as in getPicture. photoFile is lateinit, so reading it before getPicture has
     * assigned it in this process throws.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    "com.Valralio.valralio.fileprovider",
                    photoFile
                )
                launchImageCrop(photoURI)
            }
        }

    //handle the cropped image and check it for faces
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->

            if (result.resultCode == Activity.RESULT_OK) {

                // CropImage.getActivityResult pulls the crop result out of the returned intent.
                // When it is null nothing is processed and the spinner is never shown.
                val activityResult = CropImage.getActivityResult(result.data)
                if (activityResult != null) {
                    /**
                     *    Here we need to check whether the image is a real face or not
                     */
                    try {
                        // The spinner shown here is hidden again on detection failure, on an
                        // IOException, when no face is found, or after the new image's record is
                        // written.
                        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                            View.VISIBLE

                        val uri = activityResult.uri
                        // Both decoding paths in getCapturedImage can throw IOException, which is
                        // caught below. The copy gives a mutable ARGB_8888 bitmap whatever config
                        // the decoder returned, since ImageDecoder may hand back a hardware
                        // bitmap.
                        val bitmap = getCapturedImage(uri).copy(Bitmap.Config.ARGB_8888, true)
                        val image = FirebaseVisionImage.fromBitmap(bitmap)

                        // Landmark mode is switched on, but detectFaces only checks whether the
                        // returned list is empty.
                        val options = FirebaseVisionFaceDetectorOptions.Builder()
                            .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                            .build()

                        // Detection runs asynchronously. The cropped file's URI is passed on
                        // instead of the bitmap because that file is what gets uploaded.
                        FirebaseVision.getInstance()
                            .getVisionFaceDetector(options)
                            .detectInImage(image)
                            .addOnSuccessListener { faces ->
                                detectFaces(faces,activityResult.uri)
                            }
                            .addOnFailureListener {
                                findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                                    View.GONE
                            }
                    } catch (e: IOException) {
                        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                            View.GONE
                    }

                }
            }
        }

    companion object {
        /**
         * When true, the skip button is shown and, after a successful upload, relabelled "Next".
         * When false, the skip button is hidden. It is read in onCreate, so it must be set before
         * this activity starts.
         */
        var Next = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verificationaccount)

        //apply the button effect
        val mainActivity = MainActivity()
        val backButton = findViewById<Button>(R.id.Back_Button)
        mainActivity.buttonEffect(backButton)

        // The back button is made visible in both branches; only the skip button depends on Next.
        if (Next) {
            findViewById<Button>(R.id.SkipButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.Back_Button).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.SkipButton).visibility = View.GONE
            findViewById<Button>(R.id.Back_Button).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.VerifyButton).setOnClickListener {
            // Starts the capture, crop, detect and upload chain.
            getPicture()
        }

        // Decides the next screen from the user record. A submitted picture is required first.
        // After that the order is a missing BatchID or location node to LocationActivity, then
        // missing or empty Bio/Interests to AboutMeInterests, otherwise Help.
        findViewById<Button>(R.id.SkipButton).setOnClickListener {

            val nextPage = Intent(this, LocationActivity::class.java)
            val nextPage2 = Intent(this, AboutMeInterests::class.java)
            // Help.Next is set as soon as skip is pressed, before the record is read and whichever
            // screen ends up opening.
            Help.Next = true
            val nextPage3 = Intent(this, Help::class.java)
            //if about me is filled in, nextpage is nextpage3, otherwise nextpage2
            ValralioConfiguration().userReference
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {}

                        override fun onDataChange(it: DataSnapshot) {
                            // With a submitted picture the user may go on or resubmit. Without
                            // one, the only button restarts the capture.
                            if (it.hasChild("VerifyImage")) {
                                val alert = AlertDialog.Builder(this@VerificationClass)
                                alert.apply {
                                    setTitle("We take authenticity seriously.")
                                    setMessage("Must be a real picture as well as other photos or account will be removed. Click next again and update photos if necessary")
                                    setIcon(R.drawable.konjologo)
                                    setPositiveButton("Next") { d, _ ->
                                        val batchIDLocation = it.child("BatchID").value as? String
                                        // With no BatchID stored, the location screen opens with
                                        // nextVisibility set to true.
                                        if (batchIDLocation == null) {
                                            LocationActivity.nextVisibility = true
                                            startActivity(nextPage)
                                        }else{
                                            // Looks up location/<BatchID>. If that node does not
                                            // exist, the user goes to the location screen just as
                                            // when BatchID is absent.
                                            val ref = Firebase.database.reference.child("location")
                                                    .child(batchIDLocation)

                                            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                                                override fun onCancelled(p0: DatabaseError) {}

                                                override fun onDataChange(location: DataSnapshot) {
                                                    //check if geolocation exists
                                                    if (!location.exists()) {
                                                        LocationActivity.nextVisibility = true
                                                        startActivity(nextPage)
                                                    } else {
                                                        val headlineVal = it.child("Bio").value as? String
                                                        val interests = it.child("Interests").value as? String
                                                        //check if headline and interests exists
                                                        if (headlineVal != null && interests != null) {
                                                            //check if headline or interests is empty
                                                            if (headlineVal.isEmpty() || interests.isEmpty()) {
                                                                startActivity(nextPage2)
                                                            } else {
                                                                // NEW_TASK together with CLEAR_TASK empties the back
                                                                // stack, so back from Help cannot return to this or
                                                                // earlier screens.
                                                                nextPage3.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                startActivity(nextPage3)
                                                                //no transition animation
                                                                this@VerificationClass.overridePendingTransition(
                                                                    0,0)
                                                            }
                                                        } else {
                                                            startActivity(nextPage2)
                                                        }
                                                    }
                                                }
                                            } )

                                        }

                                        // The dialog closes at once while the location read may
                                        // still be pending; the next activity starts later from
                                        // that callback.
                                        d.dismiss()
                                    }
                                    // Resubmit restarts the capture chain; replacing the old
                                    // picture happens in detectFaces.
                                    setNegativeButton("Resubmit") { d, _ ->
                                        getPicture()
                                        d.dismiss()
                                    }
                                }.create()
                                        .show()
                            } else {
                                val alert = AlertDialog.Builder(this@VerificationClass)
                                alert.apply {
                                    setTitle("Upload Verification Picture")
                                    setMessage("Must be a real picture or account will be removed.")
                                    setIcon(R.drawable.konjologo)
                                    setPositiveButton("Thank You") { d, _ ->
                                        getPicture()
                                        d.dismiss()
                                    }
                                }.create()
                                        .show()
                            }
                        }
                    })
        }

        // Runs on every creation, so the record is re-read each time the screen is rebuilt.
        checkVerification()
    }

    /**
     * Reads the user record once and fills three areas in turn: the verified status, the
     * example-picture request and the already submitted picture.
     */
    private fun checkVerification() {

        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            // This field belongs to the listener object, and the nested VerificationImages
            // listener writes into the same field.
            var text: String = ""

            @SuppressLint("SetTextI18n")
            override fun onDataChange(it: DataSnapshot) {
                if (it.hasChild("ProfileVerified")) {
                    // The cast throws if ProfileVerified holds anything other than a Boolean.
                    if (it.child("ProfileVerified").value as Boolean) {
                        // Converts the code point to a char array so String(icon) can append it to
                        // the status text.
                        val icon = Character.toChars(0x1F90E)
                        findViewById<ImageView>(R.id.VerificationIcon)
                                .setBackgroundResource(R.drawable.verified)
                        text = "You're Verified " + String(icon)
                        findViewById<TextView>(R.id.VerifyStatus).text = text
                        //no longer can verify
                        findViewById<Button>(R.id.VerifyButton).visibility = View.GONE
                        // Later code in this callback may still set VerifyRequest's text, but the
                        // view stays hidden.
                        findViewById<TextView>(R.id.VerifyRequest).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.VerificationIcon)
                                .setBackgroundResource(R.drawable.notverified)
                        text = "Not verified "
                        findViewById<TextView>(R.id.VerifyStatus).text = text
                    }
                } else {
                    // A record without the flag gets false written, so later reads take the flag's
                    // branch and show not verified.
                    ValralioConfiguration().userReference.child("ProfileVerified")
                            .setValue(false)
                    findViewById<ImageView>(R.id.VerificationIcon)
                            .setBackgroundResource(R.drawable.notverified)
                    text = "Not verified"
                    findViewById<TextView>(R.id.VerifyStatus).text = text
                }
                //check if verification image used
                if (it.hasChild("VerifiedImageUsed")) {
                    //get the verifiedimageused
                    val verificationImageNumber = it.child("VerifiedImageUsed").value as? Long
                            ?: return

                    // Reads all of VerificationImages and takes entry <index> under "Verification
                    // Images". A missing Link or Description ends this inner callback without
                    // touching the request text.
                    val ref = Firebase.database.reference.child("VerificationImages")

                    ref.addListenerForSingleValueEvent(object : ValueEventListener {

                        override fun onCancelled(error: DatabaseError) {}

                        override fun onDataChange(verifyStashsnapshot: DataSnapshot) {
                            val verificationLink = verifyStashsnapshot
                                    .child("Verification Images").child("${verificationImageNumber}")
                                    .child("Link").value as? String ?: return
                            val verificationDescription = verifyStashsnapshot
                                    .child("Verification Images").child("${verificationImageNumber}")
                                    .child("Description").value as? String ?: return

                            // it here is still the outer user snapshot, so this reflects whether a
                            // picture existed at the first read. An existing picture adds the
                            // waiting line to the request.
                            if (it.hasChild("VerifyImage")) {
                                val icon = Character.toChars(0x1F90E)
                                text = "Please upload a picture like the example showing " +
                                        "$verificationDescription\nPlease wait being verified ${String(icon)}"
                                findViewById<TextView>(R.id.VerifyRequest).text = text

                                if (isValidGlideContext(this@VerificationClass)) {
                                    Glide
                                            .with(this@VerificationClass)
                                            .load(verificationLink)
                                            .circleCrop()
                                            .into(findViewById(R.id.CopyThisImage))
                                }

                            } else {
                                text = "Please upload a picture like the example showing " +
                                        "$verificationDescription"
                                findViewById<TextView>(R.id.VerifyRequest).text = text

                                if (isValidGlideContext(this@VerificationClass)) {
                                    Glide
                                            .with(this@VerificationClass)
                                            .load(verificationLink)
                                            .circleCrop()
                                            .into(findViewById(R.id.CopyThisImage))
                                }
                            }
                        }

                    })
                } else {
                    // No stored index yet, so notVerified picks a random example, shows it and
                    // saves its index.
                    notVerified()
                }
                //profile picture uploaded
                val pictureLinkGot = it.child("VerifyImage").child("URL").value as? String
                        ?: return

                if (isValidGlideContext(this@VerificationClass)) {
                    Glide
                            .with(this@VerificationClass)
                            .load(pictureLinkGot).circleCrop()
                            .into(findViewById(R.id.VerifyImage))
                } else {
                    return
                }
            }
        })
    }

    /**
     * Entry point of the capture chain, also called from both skip dialogs. photoFile is
     * reassigned on every call, so each attempt gets its own temp file and the takePicture
     * callback reads the latest one.
     */
    fun getPicture() {
        //so we can save for latter
        photoFile = getPhotoFile()

        //For starting the image taken process
        val captureImage = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        //to save the image
        val fileprovider = FileProvider.getUriForFile(
            this,
            "com.Valralio.valralio.fileprovider",
            photoFile
        )
        // EXTRA_OUTPUT makes the camera write the full image to the file behind this URI, which is
        // why takePicture ignores the returned data.
        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, fileprovider)
        try {
            // Without a camera app the launch throws ActivityNotFoundException and the call
            // returns quietly, leaving the empty temp file in place.
            takePicture.launch(captureImage)
        } catch (exception: ActivityNotFoundException) {
            return
        }
    }


    /**
     * createTempFile puts random digits between prefix and suffix, so each call gets a new name
     * such as konjoverification.jpg123456.jpg even though the prefix is fixed. If
     * getExternalFilesDir returns null, createTempFile falls back to the system temp directory.
     */
    private fun getPhotoFile(): File {
        //unique
        val fileName = "konjoverification.jpg"
        val storageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", storageDirectory)
    }

    /**
     * Picks a random example picture, shows its image and description, and stores its index as
     * VerifiedImageUsed, so checkVerification reuses the same example next time.
     */
    fun notVerified() {
        val ref = Firebase.database.reference
                .child("VerificationImages").child("Verification Images")

        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}

            override fun onDataChange(following: DataSnapshot) {

                // Entries are read by keys "1" up to the child count, so with 3 children the pick
                // is "1", "2" or "3". With no children the range 1..0 is empty and random() throws
                // NoSuchElementException.
                val batchCount = following.childrenCount
                val randomNumber = (1..batchCount).random()
                val linked = following.child("$randomNumber")
                        .child("Link")

                // value.toString() yields "null" for a missing Link or Description, so unlike
                // checkVerification this path still fills the text and loads.
                val verificationLink = linked.value.toString()
                val reason = following.child("$randomNumber")
                        .child("Description")

                val startingString = "Please upload a picture like the example showing " +
                        reason.value.toString()
                findViewById<TextView>(R.id.VerifyRequest).text = startingString

                if (isValidGlideContext(this@VerificationClass)) {
                    Glide
                            .with(this@VerificationClass)
                            .load(verificationLink)
                            .circleCrop()
                            .into(findViewById(R.id.CopyThisImage))
                }
                //to track which pic is being used
                ValralioConfiguration().userReference.child("VerifiedImageUsed")
                        .setValue(randomNumber)
            }
        })
    }

    /**
     * The crop screen fixes a 1920:1920 ratio, which is square, with guidelines on. Its result
     * comes back through resultLauncher.
     */
    private fun launchImageCrop(contentURI: Uri) {
        // start cropping with guidelines and a square aspect ratio
        val i = CropImage.activity(contentURI)
                .setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1920, 1920)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .getIntent(this)
        try {
            // If no activity can handle the crop intent the exception is swallowed, and no crop
            // result arrives.
            resultLauncher.launch(i)
        } catch (exception: ActivityNotFoundException) {
            return
        }
    }

    /**
     * ImageDecoder exists only from API 28 (P), so older devices use the deprecated MediaStore
     * call, whose warning the annotation hides.
     */
    @Suppress("DEPRECATION")
    private fun getCapturedImage(selectedPhotoUri: Uri): Bitmap {
        val bitmap = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> MediaStore.Images.Media.getBitmap(
                this.contentResolver,
                selectedPhotoUri
            )
            else -> {
                val source = ImageDecoder.createSource(this.contentResolver, selectedPhotoUri)
                ImageDecoder.decodeBitmap(source)
            }
        }
        return bitmap
    }

    /**
     * A picture with a face is uploaded under a new random name. After that, the user record is
     * read to replace any earlier VerifyImage and to write the new URL and name. On success it
     * shows the image, hides the spinner and sets the waiting text.
     */
    private fun detectFaces(faces: List<FirebaseVisionFace>, capturedImage: Uri) {
        // Any non-empty list counts as a face; neither the count nor the landmarks are checked.
        if (faces.isEmpty()) {
            findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                View.GONE
            ValralioConfiguration().snackBar("No face detected",findViewById<ConstraintLayout>(R.id.verificationAccount))
        } else {

            // A random UUID names the Storage object, so every upload gets a new path under
            // <userID>/ProfileImages/. The previous file can only be removed by the Name stored
            // with it.
            val nameCroppedImage = UUID.randomUUID().toString()

            val ref = Firebase.storage.reference.child(ValralioConfiguration().userID +
                    "/ProfileImages/" + nameCroppedImage)
            // The user record is read only once the upload has succeeded.
            ref.putFile(capturedImage).addOnSuccessListener {
                //check if newly uploaded pic is being uplaoded
                ValralioConfiguration().userReference.addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {}

                    override fun onDataChange(it: DataSnapshot) {
                        //uploading asynchronously
                        val icon = Character.toChars(0x1F90E)
                        // Shared by both branches and shown once the new record has been written.
                        val pleaseWait = "Please wait being verified ${String(icon)}"
                        if (it.hasChild("VerifyImage")) {
                            // If a VerifyImage record exists without a string Name, the callback
                            // stops here and no new record is written for this upload.
                            val nameOldImage = it.child("VerifyImage").child("Name").value as? String
                                    ?: return

                            //delete old picture
                            val deletePicture = Firebase.storage.reference
                                    .child(ValralioConfiguration().userID + "/ProfileImages/" +
                                            nameOldImage)

                            // Deleting the old file and removing its record both start without
                            // waiting. The new record is written under the same key once the
                            // download URL resolves.
                            deletePicture.delete()
                            ValralioConfiguration().userReference.child("VerifyImage")
                                    .removeValue()

                            // The download URL comes from the reference just uploaded.
                            // addOnSuccessListener on the already successful task runs with that
                            // Uri.
                            ref.downloadUrl.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    task.addOnSuccessListener {
                                        // URL lets checkVerification display the picture. Name
                                        // lets the next upload delete this file.
                                        val imageURLMap = mapOf(
                                            "URL" to it.toString(),
                                            "Name" to nameCroppedImage
                                        )

                                        ValralioConfiguration().userReference
                                                .child("VerifyImage").setValue(imageURLMap)

                                        if (isValidGlideContext(this@VerificationClass)) {
                                            Glide.with(this@VerificationClass)
                                                    .load(capturedImage)
                                                    .circleCrop()
                                                    .into(findViewById(R.id.VerifyImage))
                                        }

                                        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                                            View.GONE

                                        findViewById<TextView>(R.id.VerifyRequest).text =
                                            pleaseWait

                                        // When Next is set, the skip button shown since onCreate
                                        // is relabelled after a picture is recorded.
                                        if (Next) {
                                            findViewById<Button>(R.id.SkipButton).text = "Next"
                                        }
                                    }
                                }
                            }

                        } else {
                            //add new image since old image not existing
                            ref.downloadUrl.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // Same steps as the branch above, with no old file or record
                                    // to remove first.
                                    task.addOnSuccessListener {
                                        val imageURLMap = mapOf(
                                            "URL" to it.toString(),
                                            "Name" to nameCroppedImage
                                        )
                                        ValralioConfiguration().userReference
                                                .child("VerifyImage").setValue(
                                                imageURLMap
                                        )
                                        if (isValidGlideContext(this@VerificationClass)) {
                                            Glide.with(this@VerificationClass)
                                                    .load(capturedImage)
                                                    .circleCrop()
                                                    .into(findViewById(R.id.VerifyImage))
                                        }
                                        findViewById<CircularProgressIndicator>(R.id.progressBar_Animation).visibility =
                                            View.GONE

                                        findViewById<TextView>(R.id.VerifyRequest).text =
                                            pleaseWait

                                        if (Next) {
                                            findViewById<Button>(R.id.SkipButton).text =
                                                "Next"
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }
}
