// Stand-in for Firebase App Check: installing a provider does nothing (the database here checks no app)
package com.google.firebase.appcheck

import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    fun installAppCheckProviderFactory(factory: SafetyNetAppCheckProviderFactory) {}

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance() = instance
    }
}
