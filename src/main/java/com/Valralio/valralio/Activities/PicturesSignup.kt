/*
 * Runs the signup step where a new user fills up to six photo slots, each stored under a key from
 * "First" to "Sixth" below the Photos node of the user's Realtime Database record, with the image
 * bytes kept in Firebase Storage under the user ID's ProfileImages folder. Tapping a slot stores
 * its key in the shared selectedImage and calls checkDB. For a filled slot, checkDB shows the
 * SetMain, Delete and Cancel buttons. For an empty slot, it goes through getPicture, the gallery
 * and the cropper to onActivityResult, which uploads JPEG bytes and writes a URL and Name pair.
 * Changes end in updatePictures, which reads the record once and redraws all six buttons.
 * showPopup locks the slots and Continue, so every popup action must end in enableButtons.
 */
package com.Valralio.valralio.Activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.Config.isValidGlideContext
import com.Valralio.valralio.R
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.util.UUID

class PicturesSignup : AppCompatActivity(){
    /**
     * These two request codes let onRequestPermissionsResult and onActivityResult tell the storage
     * permission reply and the gallery reply apart from the cropper's own
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private val permissionCode = 2000
    private val galleryCode = 2001
    companion object {
        /**
         * Holds the key of the slot being acted on. It lives in the companion object, so it is
         * shared by every instance and outlives the tap. deletePicture, setMain and the upload
         * path read it later, inside asynchronous callbacks, rather than taking it as a parameter.
         * It stays empty until the first tap.
         */
        var selectedImage = "";
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_pictures)
        val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
        MainActivity().buttonEffect(FirstPhoto)
        val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
        MainActivity().buttonEffect(SecondPhoto)
        val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
        MainActivity().buttonEffect(ThirdPhoto)
        val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
        MainActivity().buttonEffect(FourthPhoto)
        val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
        MainActivity().buttonEffect(FifthPhoto)
        val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
        MainActivity().buttonEffect(SixthPhoto)
        val SetMain: Button = findViewById(R.id.SetMain)
        // The three popup buttons start hidden. showPopup is the only place that makes them
        // visible again.
        SetMain.setVisibility(View.GONE)
        val Delete: Button = findViewById(R.id.Delete)
        Delete.setVisibility(View.GONE)
        val Cancel: Button = findViewById(R.id.Cancel)
        Cancel.setVisibility(View.GONE)

        val progressBar = findViewById<CircularProgressIndicator>(R.id.progressBar_Animation)
        // The spinner stays hidden until a delete, a set-main or an upload starts, and each of
        // those paths hides it again on its own.
        progressBar.setVisibility(View.GONE)
        //Update Pictures on the app
        updatePictures()
        //On Click function if Cancel button is clicked
        Cancel.setOnClickListener {
            // hidePopup only hides the action buttons. enableButtons then re-enables the slots and
            // Continue that showPopup disabled. Without both calls the screen stays locked.
            hidePopup()
            enableButtons()
        }
        //On Click function if Delete button is clicked
        Delete.setOnClickListener {
            // Delete hides the buttons but leaves the slots and Continue disabled. enableButtons
            // runs inside deletePicture's callback, so selectedImage cannot be changed by another
            // tap while the delete is in flight.
            hidePopup()
            deletePicture()
        }
        //On Click function if SetMain button is clicked
        SetMain.setOnClickListener {
            // As with Delete, the slots stay locked until setMain's database callback re-enables
            // them.
            hidePopup()
            setMain()
        }
        //On click Function for First Photo
        FirstPhoto.setOnClickListener {
            // The slot key is recorded before checkDB because checkDB, and every step after it,
            // reads selectedImage instead of receiving the slot as an argument.
            selectedImage = "First"
            checkDB()
        }
        //On click Function for Second Photo
        SecondPhoto.setOnClickListener {
            selectedImage = "Second"
            checkDB()
        }
        //On click Function for Third Photo
        ThirdPhoto.setOnClickListener {
            selectedImage = "Third"
            checkDB()
        }
        //On click Function for Fourth Photo
        FourthPhoto.setOnClickListener {
            selectedImage = "Fourth"
            checkDB()
        }
        //On click Function for Fifth Photo
        FifthPhoto.setOnClickListener {
            selectedImage = "Fifth"
            checkDB()
        }
        //On click Function for Sixth Photo
        SixthPhoto.setOnClickListener {
            selectedImage = "Sixth"
            checkDB()
        }
        //On click Function for Continue button
        val next: Button = findViewById(R.id.Continue)
        // Continue first clears any open popup state, then decides from a fresh one-time read
        // whether the user may move on.
        next.setOnClickListener {
            enableButtons()
            hidePopup()
            //What triggers next intent
            val intent = Intent(this@PicturesSignup, VerificationClass::class.java)
            //Check if the database contains at least one photo of the new user before allowing them to proceed
            //If the DB has a photo, then new user can proceed, otherwise they can not
            ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }
                override fun onDataChange(p0: DataSnapshot) {
                    // Only the presence of a Photos child is tested, so any single filled slot is
                    // enough, not only First. For example, a user whose only picture sits in Third
                    // still passes, which can happen after deleting First.
                    if (p0.hasChild("Photos")){
                        VerificationClass.Next = true
                        startActivity(intent)
                    } else {
                        // The snackbar is anchored to the layout's root view, EnterPicturesID, and
                        // the user stays on this screen.
                        ValralioConfiguration().snackBar("Please add at least 1 picture", findViewById(R.id.EnterPicturesID))
                    }
                }
            })
        }
    }
    //Function that allows user to delete picture
    private fun deletePicture(){
        // Reads the user record once to find the stored Name of the selected slot. It then deletes
        // that object from Storage and the slot node from the database, resets that button to the
        // camera icon and redraws all slots. The spinner is shown until the matching branch
        // finishes.
        val progressBar = findViewById<CircularProgressIndicator>(R.id.progressBar_Animation)
        progressBar.setVisibility(View.VISIBLE)
        //Check DB, because it manages all the different picture names the user has
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                progressBar.setVisibility(View.GONE)
                enableButtons()
            }
            override fun onDataChange(p0: DataSnapshot) {
                val organize = p0.child("Photos")
                val element = organize.child(selectedImage)
                // Name is the UUID that onActivityResult used as the Storage file name. If the
                // slot has no Name string, the callback returns before anything is deleted.
                val name: String = element.child("Name").value as? String ?: return
                //setup reference to the item that needs to get deleted
                val storageReference = Firebase.storage.reference.child(ValralioConfiguration().userID + "/ProfileImages/" + name)
                // The branches differ only in which ImageButton gets the camera icon. The else
                // branch covers "Sixth" and any other key.
                when(selectedImage){
                    "First" -> {
                        // Neither the Storage delete nor removeValue is awaited. The icon reset,
                        // the unlock and the redraw all run right after both requests are started.
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
                        FirstPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)
                    }
                    "Second" -> {
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
                        SecondPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)
                    }
                    "Third" -> {
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
                        ThirdPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)
                    }
                    "Fourth" -> {
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
                        FourthPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)
                    }
                    "Fifth" -> {
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
                        FifthPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)

                    }
                    else -> {
                        storageReference.delete()
                        ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                        val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
                        SixthPhoto.setImageResource(R.drawable.camera)
                        enableButtons()
                        updatePictures()
                        progressBar.setVisibility(View.GONE)
                    }
                }
            }
        })
    }
    //Function that helps user set a new main pic
    private fun setMain(){
        // Makes the selected slot the main picture by swapping its URL and Name pair with slot
        // First. If First is empty, it moves the selected pair into First and removes the original
        // slot instead.
        val progressBar = findViewById<CircularProgressIndicator>(R.id.progressBar_Animation)
        progressBar.setVisibility(View.VISIBLE)
        //Check DB
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                progressBar.setVisibility(View.GONE)
                enableButtons()
            }
            override fun onDataChange(p0: DataSnapshot) {
                if(p0.hasChild("Photos")){
                    val check: Boolean = p0.child("Photos").hasChild("First")
                    if (check){
                        //Identify the pic that is the current main
                        val currentMainURL: String = p0.child("Photos").child("First").child("URL").value as? String ?: return
                        val currentMainName: String = p0.child("Photos").child("First").child("Name").value as? String ?: return
                        // The current main pair is copied into a map before any write, so it can
                        // still be written into the selected slot after First has been
                        // overwritten.
                        val currentMainInfo = mapOf(
                            "URL" to currentMainURL,
                            "Name" to currentMainName
                        )
                        //Identify the pic that will be the new main
                        val newMainURL: String = p0.child("Photos").child(selectedImage).child("URL").value as? String ?: return
                        val newMainName: String = p0.child("Photos").child(selectedImage).child("Name").value as? String ?: return
                        // For example, First = (URL a, Name x) and Third = (URL b, Name y) with
                        // Third selected ends as First = (b, y) and Third = (a, x).
                        val newMainInfo = mapOf(
                            "URL" to newMainURL,
                            "Name" to newMainName
                        )
                        //If user is mistakenly trying to set current main pic to be the main pic
                        if (selectedImage == "First"){
                            progressBar.setVisibility(View.GONE)
                            enableButtons()
                        } else { //Else, actually set the new pic to the new main pic
                            // The second write starts only after the first succeeds. If the first
                            // write fails, neither slot is changed by the second write.
                            ValralioConfiguration().userReference.child("Photos").child("First").setValue(newMainInfo).addOnCompleteListener {
                                if (it.isSuccessful){
                                    // Here the inner `it` is the second write's task, which
                                    // shadows the outer one. The unlock and redraw run only when
                                    // this write succeeds too.
                                    ValralioConfiguration().userReference.child("Photos").child(selectedImage).setValue(currentMainInfo).addOnCompleteListener {
                                        if (it.isSuccessful){
                                            progressBar.setVisibility(View.GONE)
                                            updatePictures()
                                            enableButtons()
                                        }
                                    }
                                }
                            }
                        }
                    } else { //User has not set a main pic yet, so proceed to set it
                        // With no First slot, the selected pair is read the same way, but nothing
                        // needs to be moved back.
                        val newMainURL: String = p0.child("Photos").child(selectedImage).child("URL").value as? String ?: return
                        val newMainName: String = p0.child("Photos").child(selectedImage).child("Name").value as? String ?: return
                        val newMainInfo = mapOf(
                            "URL" to newMainURL,
                            "Name" to newMainName
                        )
                        // Both the removal of the old slot and the redraw run in the completion
                        // listener, whether or not the write to First succeeded. For example, with
                        // only Fourth filled, Fourth's pair becomes First and Fourth is removed,
                        // leaving a single slot.
                        ValralioConfiguration().userReference.child("Photos").child("First").setValue(newMainInfo).addOnCompleteListener {
                            ValralioConfiguration().userReference.child("Photos").child(selectedImage).removeValue()
                            progressBar.setVisibility(View.GONE)
                            updatePictures()
                            enableButtons()
                        }
                    }
                }
            }
        })
    }
    //Function that makes popup buttons disappear
    private fun hidePopup(){
        // Only hides the three action buttons. It does not touch the enabled state of the slots or
        // Continue, which is why callers pair it with enableButtons.
        val SetMain: Button = findViewById(R.id.SetMain)
        SetMain.setVisibility(View.GONE)
        val Delete: Button = findViewById(R.id.Delete)
        Delete.setVisibility(View.GONE)
        val Cancel: Button = findViewById(R.id.Cancel)
        Cancel.setVisibility(View.GONE)
    }
    //Function that re-enables the buttons disabled by the popup
    fun enableButtons() {
        //Enable all buttons under that popup
        val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
        // Re-enables all six slots and Continue. It is called after every popup outcome, including
        // database failures, and calling it again when nothing is disabled has no effect.
        FirstPhoto.setEnabled(true)
        val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
        SecondPhoto.setEnabled(true)
        val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
        ThirdPhoto.setEnabled(true)
        val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
        FourthPhoto.setEnabled(true)
        val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
        FifthPhoto.setEnabled(true)
        val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
        SixthPhoto.setEnabled(true)
        val next: Button = findViewById(R.id.Continue)
        next.setEnabled(true)
    }
    //Function that disables buttons once popup shows up so user can not escape it without taking action
    fun showPopup() {
        //disable all buttons under that popup
        val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
        // Locks the six slots and Continue before showing the action buttons. The user must choose
        // SetMain, Delete or Cancel before tapping another slot, which keeps selectedImage fixed
        // while the popup is open.
        FirstPhoto.setEnabled(false)
        val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
        SecondPhoto.setEnabled(false)
        val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
        ThirdPhoto.setEnabled(false)
        val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
        FourthPhoto.setEnabled(false)
        val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
        FifthPhoto.setEnabled(false)
        val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
        SixthPhoto.setEnabled(false)
        val next: Button = findViewById(R.id.Continue)
        next.setEnabled(false)
        //show the popup buttons
        val SetMain: Button = findViewById(R.id.SetMain)
        SetMain.setVisibility(View.VISIBLE)
        val Delete: Button = findViewById(R.id.Delete)
        Delete.setVisibility(View.VISIBLE)
        val Cancel: Button = findViewById(R.id.Cancel)
        Cancel.setVisibility(View.VISIBLE)
    }
    //Function that is called to check permission and proceed to accessing gallery
    fun getPicture() {
        // If READ_EXTERNAL_STORAGE is denied, this requests it under permissionCode.
        // onRequestPermissionsResult then opens the gallery once it is granted. If the permission
        // is already held, the gallery opens at once.
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            //permission not detected, ask for perm
            val permission = arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(permission, permissionCode)
        }
        else {
            //run-time permission already authorized
            chooseImageFromGallery()
        }
    }
    //Function that calls DB to update picture for user
    fun updatePictures(){
        // Reads the user record once and redraws each slot in turn. A slot with a URL string is
        // loaded through Glide, and a missing slot gets the camera icon. If a slot exists but its
        // URL is not a string, that button is left unchanged.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }
            override fun onDataChange(p0: DataSnapshot) {
                if(p0.hasChild("Photos")){
                    val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
                    val check: Boolean = p0.child("Photos").hasChild("First")
                    if (check) {
                        val URL: String? = p0.child("Photos").child("First").child("URL").value as? String
                        if (URL != null) {
                            // Glide is only invoked when isValidGlideContext accepts this
                            // activity. Using the button's current drawable as the placeholder
                            // keeps the old image visible while the new one loads.
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(FirstPhoto.drawable).into(FirstPhoto)
                            }
                        }
                    }
                    else{
                        FirstPhoto.setImageResource(R.drawable.camera)
                    }
                    val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
                    val checkTwo: Boolean = p0.child("Photos").hasChild("Second")
                    if (checkTwo) {
                        val URL: String? = p0.child("Photos").child("Second").child("URL").value as? String
                        if (URL != null) {
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(SecondPhoto.drawable).into(SecondPhoto)
                            }
                        }
                    }
                    else{
                        SecondPhoto.setImageResource(R.drawable.camera)
                    }
                    val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
                    val checkThree: Boolean = p0.child("Photos").hasChild("Third")
                    if (checkThree) {
                        val URL: String? = p0.child("Photos").child("Third").child("URL").value as? String
                        if (URL != null) {
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(ThirdPhoto.drawable).into(ThirdPhoto)
                            }
                        }
                    }
                    else{
                        ThirdPhoto.setImageResource(R.drawable.camera)
                    }
                    val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
                    val checkFour: Boolean = p0.child("Photos").hasChild("Fourth")
                    if (checkFour) {
                        val URL: String? = p0.child("Photos").child("Fourth").child("URL").value as? String
                        if (URL != null) {
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(FourthPhoto.drawable).into(FourthPhoto)
                            }
                        }
                    }
                    else{
                        FourthPhoto.setImageResource(R.drawable.camera)
                    }
                    val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
                    val checkFive: Boolean = p0.child("Photos").hasChild("Fifth")
                    if (checkFive) {
                        val URL: String? = p0.child("Photos").child("Fifth").child("URL").value as? String
                        if (URL != null) {
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(FifthPhoto.drawable).into(FifthPhoto)
                            }
                        }
                    }
                    else{
                        FifthPhoto.setImageResource(R.drawable.camera)
                    }
                    val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
                    val checkSix: Boolean = p0.child("Photos").hasChild("Sixth")
                    if (checkSix) {
                        val URL: String? = p0.child("Photos").child("Sixth").child("URL").value as? String
                        if (URL != null) {
                            if (isValidGlideContext(this@PicturesSignup)) {
                                Glide.with(this@PicturesSignup).load(URL).placeholder(SixthPhoto.drawable).into(SixthPhoto)
                            }
                        }
                    }
                    else{
                        SixthPhoto.setImageResource(R.drawable.camera)
                    }
                } else{
                    // With no Photos node at all, every slot is reset to the camera icon.
                    val FirstPhoto: ImageButton = findViewById(R.id.FirstPhoto)
                    FirstPhoto.setImageResource(R.drawable.camera)
                    val SecondPhoto: ImageButton = findViewById(R.id.SecondPhoto)
                    SecondPhoto.setImageResource(R.drawable.camera)
                    val ThirdPhoto: ImageButton = findViewById(R.id.ThirdPhoto)
                    ThirdPhoto.setImageResource(R.drawable.camera)
                    val FourthPhoto: ImageButton = findViewById(R.id.FourthPhoto)
                    FourthPhoto.setImageResource(R.drawable.camera)
                    val FifthPhoto: ImageButton = findViewById(R.id.FifthPhoto)
                    FifthPhoto.setImageResource(R.drawable.camera)
                    val SixthPhoto: ImageButton = findViewById(R.id.SixthPhoto)
                    SixthPhoto.setImageResource(R.drawable.camera)
                }
            }
        })
    }
    //Function that checks for DB if populated picture is empty or not and depending on result, take actions
    private fun checkDB(){
        // Decides what a tap on a slot means by reading the user record once. A filled slot opens
        // the popup, and an empty slot starts picking a picture for it.
        ValralioConfiguration().userReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                if(p0.hasChild("Photos")) {
                    // Only keys listed in pictureArray go on. A key outside it makes the tap do
                    // nothing.
                    var pictureCheck = ValralioConfiguration().pictureArray.contains(selectedImage)
                    if (pictureCheck){ //Selected slot is a known picture slot
                        val imageCheck: Boolean = p0.child("Photos").hasChild(selectedImage)
                        // An existing child under Photos counts as filled, whether or not it holds
                        // a URL.
                        if (imageCheck){
                            showPopup()
                        } else{
                            getPicture()
                        }
                    }
                }
                else{
                    // With no Photos node yet, the slot is forced to First. A user's first upload
                    // therefore always becomes the main picture; for example, tapping Fourth on an
                    // empty profile stores the image in First.
                    selectedImage = "First"
                    getPicture()
                }
            }
        })
    }
    //Function Grants access for user to gallery to select pic
    private fun chooseImageFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.setType("image/*")
        val mimeTypes = arrayOf("image/jpeg", "image/png", "image/jpg")
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(galleryIntent, galleryCode)
    }
    //Function that passes info from Results of accessing gallery
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles two stages. A gallery result is passed to the cropper, and the cropper's result
        // is uploaded and recorded in the selected slot.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == galleryCode) { //image select and crop via library
            // When the picker is backed out of, data is null, so nothing happens and the cropper
            // is not launched.
            if (requestCode == galleryCode && data != null) {
                val contentURI = data.getData()
                if (contentURI != null) {
                    launchImageCrop(contentURI)
                }
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { //we are done cropping the image
            // A fresh UUID names each crop result. It becomes both the Storage file name and the
            // Name field that deletePicture later uses to find the file.
            val result = CropImage.getActivityResult(data)
            val uuid = UUID.randomUUID().toString()
            val imageReference = Firebase.storage.reference.child(ValralioConfiguration().userID + "/ProfileImages/" + uuid)
            // Any crop result other than RESULT_OK skips the upload entirely.
            if (resultCode == Activity.RESULT_OK) {
                //get the uri image we have now cropped
                val resultUri = result.uri
                //let the user know my app is doing stuff
                val progressBar = findViewById<CircularProgressIndicator>(R.id.progressBar_Animation)
                progressBar.setVisibility(View.VISIBLE)
                //upload the image to the firebase storage reference I declared above
                var bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val data = baos.toByteArray()
                // The target slot is fixed when the upload starts, so a slot tapped while it runs
                // is not overwritten.
                val newPictureInfo = ValralioConfiguration().userReference.child("Photos").child(selectedImage)
                val uploadTask = imageReference.putBytes(data)
                // On upload failure, the spinner is hidden and a snackbar is shown. No database
                // write happens.
                uploadTask.addOnFailureListener { //failed upload to the storage
                    progressBar.setVisibility(View.GONE)
                    ValralioConfiguration().snackBar("Failed to upload", findViewById(R.id.EnterPicturesID))
                }.addOnSuccessListener { //great success in uploading to the storage
                    //allow me to add the download-link (which photo is by default chosen) to my database
                    imageReference.downloadUrl.addOnCompleteListener {task ->
                        if (task.isSuccessful) {
                            // The download URL task is already complete here, so this success
                            // listener runs with its Uri, and toString gives the URL that Glide
                            // later loads.
                            task.addOnSuccessListener {
                                val downloadURL = it.toString()
                                //upload the url of the already-chosen photo from storage onto the real-time database and allow me to refresh my profile picture
                                val newDefault = mapOf(
                                        "URL" to downloadURL,
                                        "Name" to uuid
                                )
                                // The captured slot node is cleared and then given the new URL and
                                // Name pair. Both requests target the slot fixed before the upload
                                // began.
                                newPictureInfo.removeValue()
                                // The spinner is hidden and the slots are redrawn when this write
                                // completes, whether or not it succeeded.
                                newPictureInfo.setValue(newDefault).addOnCompleteListener {
                                    progressBar.setVisibility(View.GONE)
                                    updatePictures()
                                }
                            }
                        } else {
                            // If fetching the download URL fails, the spinner is hidden and the
                            // same failure snackbar is shown, so no slot is written.
                            progressBar.setVisibility(View.GONE)
                            ValralioConfiguration().snackBar("Failed to upload", findViewById(R.id.EnterPicturesID))
                        }
                    }
                }
            }
        }
    }
    //Once the storage permission is granted, the gallery opens for the tapped slot
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull guards against an empty grantResults, which Android passes when the request
        // is interrupted. A denial leaves the gallery closed, and the user can tap the slot again.
        if (requestCode == permissionCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            chooseImageFromGallery()
        }
    }
    //Function that launches the image cropper
    private fun launchImageCrop(uri: Uri) {
        // Opens the cropper with guidelines shown and a rectangular crop locked to a 1920:1920
        // ratio, so every picture comes out square. start(this) returns the crop to
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setAspectRatio(1920, 1920)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .start(this)
    }
}
