// Stand-in for Firebase Auth: signs in whoever brings a credential (no server); the user's uid is derived from the phone number or Facebook token
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest

class FirebaseAuth private constructor() {

    /** null until a credential signs in; tests sign out with signOut(). */
    var currentUser: FirebaseUser? = null
        private set

    /**
     * An empty body here; Firebase Auth switches its SMS and email language to the device's.
     */
    fun useAppLanguage() {}

    fun signOut() {
        currentUser = null
    }

    /** Signs in at once (currentUser is set when this returns); a phone code that is not 6 digits fails. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val identity = when (credential) {
            is PhoneAuthCredential -> {
                val phone = PhoneAuthProvider.phoneFor(credential.verificationId)
                    ?: return Tasks.forException(FirebaseException("The verification ID is invalid."))
                if (!credential.code.matches(Regex("\\d{6}"))) {
                    return Tasks.forException(FirebaseException("The verification code is invalid."))
                }
                "phone:$phone"
            }
            else -> "facebook:${credential.token}"
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
        currentUser = FirebaseUser(digest.joinToString("") { "%02x".format(it) }.take(28))
        return Tasks.forResult(AuthResult())
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()

/** token: what the credential was made from (used for the uid). */
open class AuthCredential internal constructor(internal val token: String)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(accessToken)
}
