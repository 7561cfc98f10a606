package com.Valralio.valralio.Activities

import com.Valralio.valralio.Config.ValralioConfiguration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a push notification through Firebase Cloud Messaging's legacy HTTP API. The server key is
 * read from the database's "serverKey" node on every send.
 */
class FcmPush {

    companion object {
        /**
         * One shared sender, so a changed endpoint applies to every later send through instance.
         */
        var instance = FcmPush()
    }

    // A test or run may point this at a server on this machine.
    var endpoint = "https://fcm.googleapis.com/fcm/send"

    fun sendFCM(token: String, title: String, message: String) {
        // The key is read again for each send, so a changed "serverKey" applies from the next
        // push.
        ValralioConfiguration().serverKeyReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(serverKey: DataSnapshot) {
                // Without a server key nothing is sent.
                val key = serverKey.value as? String ?: return
                // For example: {"to": token, "notification": {"title": title, "body": message}}.
                val body = JSONObject()
                    .put("to", token)
                    .put("notification", JSONObject().put("title", title).put("body", message))
                    .toString()

                // The post runs off the main thread; a failed send is dropped.
                Thread {
                    try {
                        val connection = URL(endpoint).openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Authorization", "key=$key")
                        // toByteArray encodes UTF-8, and use closes the stream once the body is
                        // written.
                        connection.outputStream.use { it.write(body.toByteArray()) }
                        // Reading the response code completes the request and waits for the reply;
                        // the code itself is ignored.
                        connection.responseCode
                        connection.disconnect()
                    } catch (e: IOException) {
                    }
                }.start()
            }

            // A cancelled read of the key sends nothing.
            override fun onCancelled(serverKey: DatabaseError) {}
        })
    }
}
