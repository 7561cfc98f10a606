// Replacement of Firebase Storage: the files are kept under the app's files folder (filesDir/firebase-storage), and a download URL is their file: Uri
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File

class FirebaseStorage internal constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        internal val instance = FirebaseStorage()

        /** The running application (the app has no Firebase initialiser to hand one over). */
        internal val app: Context
            get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}

class StorageReference internal constructor(private val path: String) {
    private val file: File
        get() = File(FirebaseStorage.app.filesDir, "firebase-storage/$path")

    fun child(pathString: String) =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies what the Uri points at (content: or file:). */
    fun putFile(uri: Uri): Task<StorageReference> = store {
        checkNotNull(FirebaseStorage.app.contentResolver.openInputStream(uri)) { "Can't read $uri" }.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
    }

    fun putBytes(bytes: ByteArray): Task<StorageReference> = store { file.writeBytes(bytes) }

    private fun store(write: () -> Unit): Task<StorageReference> = try {
        file.parentFile!!.mkdirs()
        write()
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(notFound())

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(notFound())

    private fun notFound() = FirebaseException("Object does not exist at location: $path")

    override fun toString() = "gs://local/$path"
}
