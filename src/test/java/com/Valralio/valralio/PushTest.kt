package com.Valralio.valralio

import com.Valralio.valralio.Activities.FcmPush
import com.Valralio.valralio.Activities.MyFirebaseMessagingService
import com.google.firebase.database.FirebaseDatabase.Companion.loadJson
import com.google.firebase.database.ktx.database
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A push endpoint on this machine that FcmPush.instance posts to; keeps each request's Authorization header and JSON body. */
internal class PushServer : AutoCloseable {
    private val requests = LinkedBlockingQueue<Pair<String?, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port. The chosen port goes into the endpoint in init.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            requests.add(x.requestHeaders.getFirst("Authorization") to JSONObject(String(x.requestBody.readBytes())))
            // A length of -1 sends headers only, with no response body.
            x.sendResponseHeaders(200, -1)
            x.close()
        }
        start()
    }

    /**
     * Points the shared FcmPush instance at this server. Each new PushServer overwrites it, so use
     * one per test.
     */
    init { FcmPush.instance.endpoint = "http://127.0.0.1:${server.address.port}/fcm/send" }

    /** The next request, waiting at most [seconds]; null if none came. */
    fun next(seconds: Long = 10): Pair<String?, JSONObject>? = requests.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}

/** The value at [path] in the database replacement, read as the app reads it. */

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before fun setUp() = resetApp()

    /** FcmPush posts to/notification with the server key read from "serverKey"; without a key it posts nothing. */
    @Test fun fcmPushPostsWithServerKey() = PushServer().use { server ->
        loadJson("serverKey", "null")
        FcmPush.instance.sendFCM("tok", "no key", "not sent")
        idle()
        loadJson("serverKey", "\"k-123\"")
        FcmPush.instance.sendFCM("tok", "Match!", "Hi there")
        idle()
        // The only request that arrives is the keyed one.
        val (auth, body) = server.next()!!
        assertEquals("key=k-123", auth)
        assertEquals("tok", body.getString("to"))
        assertEquals("Match!", body.getJSONObject("notification").getString("title"))
        assertEquals("Hi there", body.getJSONObject("notification").getString("body"))
    }

    /** The token lands at users/<uid>/Token only for a signed-in user; uploadToken stores the messaging token. */
    @Test fun newTokenStoredOnlyWhenSignedIn() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Before sign-in the token is dropped and no users node is created.
        service.onNewToken("t-out")
        idle()
        assertNull(read("users"))
        val uid = signIn()
        service.onNewToken("t-in")
        idle()
        assertEquals("t-in", read("users/$uid/Token"))
        Robolectric.setupService(MyFirebaseMessagingService::class.java).uploadToken()
        idle()
        // uploadToken replaces the onNewToken value with the token FirebaseMessaging hands out.
        assertEquals(FirebaseMessaging.getInstance().token.result, read("users/$uid/Token"))
    }
}
