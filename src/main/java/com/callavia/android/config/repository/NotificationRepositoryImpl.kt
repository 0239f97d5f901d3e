/*
 * Talks to one notification web service over HTTP GET to register and refresh a push token, and to
 * list, add and remove that token's topic subscriptions. Each suspend method builds a query URL
 * from the shared base and an action name, then wraps it in a VolleyGetRequest together with the
 * caller's continuation and a listener. It queues that request on the injected RequestQueue. The
 * coroutine stays suspended until the request path resumes it, so the methods share nothing beyond
 * the base URL and the queue.
 */
package com.callavia.android.config.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : NotificationRepository {

    /**
     * Every action reaches this one endpoint, and only the action query parameter selects what the
     * server does.
     */
    private val baseUrl = "https://newsroom.example/tncms/webservice/v1/app/notification"

    /**
     * The listener resumes the coroutine with the parsed body. suspendCoroutine allows a single
     * resume, so a second one would throw, and if no resume ever comes the caller waits
     * indefinitely.
     */
    override suspend fun registerFirebaseToken(token: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<Boolean> { continuation.resume(it) }
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "register")
            .appendQueryParameter("token", token)
            .appendQueryParameter("profile", "YOUR_NOTIFICATION_PROFILE_ID")
            .build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<Boolean> { continuation.resume(it) }
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "token_refresh")
            .appendQueryParameter("old_token", oldToken)
            .appendQueryParameter("new_token", newToken)
            .appendQueryParameter("profile", "YOUR_NOTIFICATION_PROFILE_ID")
            .build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<List<NotificationTopic>> { continuation.resume(it) }
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "topics")
            .appendQueryParameter("token", token)
            .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
            .appendQueryParameter("profile", "YOUR_NOTIFICATION_PROFILE_ID")
            .build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun subscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<Boolean> { continuation.resume(it) }
        // Subscribe and unsubscribe send the same parameters and differ only in the action value.
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "subscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_NOTIFICATION_PROFILE_ID")
            .build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean = suspendCoroutine { continuation ->
        val responseListener = Response.Listener<Boolean> { continuation.resume(it) }
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("action", "unsubscribe")
            .appendQueryParameter("token", token)
            .appendQueryParameter("topic", topicId)
            .appendQueryParameter("profile", "YOUR_NOTIFICATION_PROFILE_ID")
            .build()

        val request = VolleyGetRequest(uri, continuation, responseListener)
        requestQueue.add(request)
    }
}
