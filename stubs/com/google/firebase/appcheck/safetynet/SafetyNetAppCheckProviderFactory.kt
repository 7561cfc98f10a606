// Stand-in for App Check's SafetyNet provider: a token that FirebaseAppCheck accepts and ignores
package com.google.firebase.appcheck.safetynet

/**
 * Implements no provider factory here, unlike App Check's.
 */
class SafetyNetAppCheckProviderFactory private constructor() {
    companion object {
        private val instance = SafetyNetAppCheckProviderFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
