// Stand-in for Firebase Cloud Functions: no function is deployed here, so every call fails
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFunctions internal constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        internal val instance = FirebaseFunctions()
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * Plain FirebaseException, not FirebaseFunctionsException with a code.
     */
    fun call(data: Any?): Task<HttpsCallableResult> =
        Tasks.forException(FirebaseException("NOT_FOUND: no function \"$name\" is deployed"))
}

class HttpsCallableResult private constructor()
