/*
 * Fetches app setup data by building request URIs and adding Volley GET requests to an injected
 * RequestQueue. Each call suspends until its listener resumes the coroutine with the response.
 * Profile and section-config requests go to a fixed web-service base path with fixed profile and
 * platform query parameters. Main config, live schedule and section feed requests use URLs from
 * the caller. The listener's type argument, passed along with the continuation to
 * VolleyGetRequest, sets whether a call returns a String, a Config or a list of LiveSchedule.
 */
package com.callavia.android.appsetup

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ConfigRepositoryImpl @Inject constructor(private val requestQueue: RequestQueue) :
    ConfigRepository {

        /**
         * Prefix used only by getProfile and getSectionConfig; the other methods build their URLs
         * from caller input.
         */
        private val baseUrl = "https://news-site.example/tncms/webservice/v1"

    /**
     * The coroutine stays suspended until the queued request's listener calls resume with the
     * response body.
     */
    override suspend fun getProfile(versionSelected: Int): String = suspendCoroutine { continuation ->
            val responseListener = Response.Listener<String> { response -> continuation.resume(response) }
            val uri = Uri.parse("$baseUrl/app/config/").buildUpon()
            uri.appendQueryParameter("id", "YOUR_PROFILE_ID")
            uri.appendQueryParameter("platform", "android")
            // A versionSelected of 0 leaves out the version parameter; 3, for example, adds
            // version=3.
            if (versionSelected != 0) {
                uri.appendQueryParameter("version", versionSelected.toString())
            }
            val conversionUri = uri.build()
            val request = VolleyGetRequest(conversionUri, continuation, responseListener)
            requestQueue.add(request)
        }

    /**
     * Any suffix containing "http" anywhere counts as absolute; "sections/news", for example,
     * becomes the site root plus "sections/news/index.json".
     */
    override suspend fun getMainConfig(suffix: String): String = suspendCoroutine { continuation ->
            val responseListener = Response.Listener<String> { response -> continuation.resume(response) }

            // The config path may be either an absolute url or a path relative to the site
            val fullUrl = "${if (suffix.contains("http")) "" else "https://news-site.example/"}$suffix" + "/index.json"

            val uri = Uri.parse(fullUrl).buildUpon()
            val conversionUri = uri.build()
            val request = VolleyGetRequest(conversionUri, continuation, responseListener)
            requestQueue.add(request)
        }

    /**
     * The url is used as given, and the List<LiveSchedule> type argument on the listener sets the
     * result type.
     */
    override suspend fun getLiveVideoSchedule(url: String): List<LiveSchedule> = suspendCoroutine { continuation ->
            val responseListener = Response.Listener<List<LiveSchedule>> { response -> continuation.resume(response) }

            val uri = Uri.parse(url).buildUpon()
            val conversionUri = uri.build()
            val request = VolleyGetRequest(conversionUri, continuation, responseListener)
            requestQueue.add(request)
        }

    /**
     * Follows getLiveVideoSchedule's pattern but resumes with the response as a plain String.
     */
    override suspend fun getSectionFeed(url: String): String = suspendCoroutine { continuation ->
            val responseListener = Response.Listener<String> { response -> continuation.resume(response) }

            val uri = Uri.parse(url).buildUpon()
            val conversionUri = uri.build()
            val request = VolleyGetRequest(conversionUri, continuation, responseListener)
            requestQueue.add(request)
        }

    override suspend fun getSectionConfig(id: String): Config = suspendCoroutine { continuation ->
            val responseListener = Response.Listener<Config> { response -> continuation.resume(response) }

            val uri = Uri.parse("$baseUrl/app/section/").buildUpon()
            // Here the profile goes under profile_id, because id carries the section id, unlike in
            // getProfile.
            uri.appendQueryParameter("profile_id", "YOUR_PROFILE_ID")
            uri.appendQueryParameter("platform", "android")
            uri.appendQueryParameter("id", id)
            val conversionUri = uri.build()
            val request = VolleyGetRequest(conversionUri, continuation, responseListener)
            requestQueue.add(request)
        }
}
