// Stand-in for Firebase Cloud Messaging: no push service here; the token is one made up for this run of the app
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * One per process, never refreshed.
     */
    private val made = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(made)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
