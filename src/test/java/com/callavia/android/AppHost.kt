package com.callavia.android

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sitestub.SiteServer
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * The host's part for the tests: Robolectric creates the app named in robolectric.properties, and
 * each test gets the site's stand-in web service afresh from stubs/site.json.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {
    lateinit var app: CallaviaApplication
    lateinit var site: SiteServer

    @Before
    fun startSite() {
        site = SiteServer.start()
        app = RuntimeEnvironment.getApplication() as CallaviaApplication
    }

    @After
    fun stopQueue() = app.requestQueue.stop()

    /** Runs the main looper until done() holds, for ten seconds at the most. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("no result within ten seconds")
    }

    /** Starts a suspend call on this thread and waits for its result. */
    fun <T> await(call: suspend () -> T): Result<T> {
        var result: Result<T>? = null
        call.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        waitFor { result != null }
        return result!!
    }

    /** What a loopj call answered: the JSON body on success, or the failure. */
    class Reply : JsonHttpResponseHandler() {
        @Volatile var status = 0
        @Volatile var json: Any? = null
        @Volatile var failure: Throwable? = null
        @Volatile var done = false

        private fun end(statusCode: Int, body: Any?, throwable: Throwable?) {
            status = statusCode
            json = body
            failure = throwable
            done = true
        }

        val obj get() = json as JSONObject
        val array get() = json as JSONArray

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) = end(statusCode, response, null)
        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) = end(statusCode, response, null)
        override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONObject?) =
            end(statusCode, errorResponse, throwable)
        override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONArray?) =
            end(statusCode, errorResponse, throwable)
        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) =
            end(statusCode, responseString, throwable)
    }

    /** Makes a loopj call with a new Reply and waits for it. */
    fun call(start: (Reply) -> Unit): Reply {
        val reply = Reply()
        start(reply)
        waitFor { reply.done }
        return reply
    }
}
