// Stand-in for Firebase Cloud Messaging's service: a plain Service that the app's subclass extends (no messages arrive here)
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Never called here.
     */
    open fun onNewToken(token: String) {}
}
