// Stand-in for Firebase phone sign-in: no SMS is sent; a well-formed number gets onCodeSent, then onCodeAutoRetrievalTimeOut after the timeout
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * No SMS goes out here, and onVerificationCompleted is never called, unlike Firebase, which calls
 * it on instant verification or auto-retrieval.
 */
object PhoneAuthProvider {
    private val numbers = mutableMapOf<String, String>()

    internal fun phoneFor(verificationId: String): String? = numbers[verificationId]

    /** A number of "+" and 7 to 15 digits is "sent" a code; any other fails with onVerificationFailed. */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val handler = Handler(Looper.getMainLooper())
        val callbacks = options.callbacks
        if (!options.phoneNumber.matches(Regex("\\+\\d{7,15}"))) {
            handler.post { callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect.")) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        numbers[verificationId] = options.phoneNumber
        handler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        handler.postDelayed({ callbacks.onCodeAutoRetrievalTimeOut(verificationId) }, options.timeoutMillis)
    }

    @JvmStatic
    fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val code: String) :
    AuthCredential(verificationId)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var timeoutMillis = 0L
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(timeout) }
        /**
         * The activity is ignored here. Firebase scopes the callbacks to it.
         */
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, timeoutMillis, checkNotNull(callbacks))
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
