package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET whose body becomes the caller's T: a String is the body as it is, anything else is read by
 * Gson as type. An error, or a body that does not parse, resumes the continuation with the
 * exception; a result goes to the listener, which resumes it.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    continuation: Continuation<T>,
    private val listener: Response.Listener<T>,
    private val type: Type
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { continuation.resumeWithException(it) }) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        val body = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        Response.success(parse(body), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: Exception) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    @Suppress("UNCHECKED_CAST")
    private fun parse(body: String): T {
        val rawType = TypeToken.get(type).rawType
        if (rawType == String::class.java) return body as T
        var json = JsonParser.parseString(body)
        val isBoolean = rawType == Boolean::class.javaObjectType
        // The notification web service wraps a Boolean or a List in an object, as in
        // {"success": true} and {"topics": [...]}: T is read from the member of that kind.
        if (json.isJsonObject && (isBoolean || Collection::class.java.isAssignableFrom(rawType))) {
            json = json.asJsonObject.entrySet().map { it.value }.first {
                if (isBoolean) it.isJsonPrimitive && it.asJsonPrimitive.isBoolean else it.isJsonArray
            }
        }
        return gson.fromJson<T>(json, type) ?: throw JsonParseException("empty body")
    }

    companion object {
        private val gson = Gson()

        inline operator fun <reified T> invoke(
            uri: Uri,
            continuation: Continuation<T>,
            listener: Response.Listener<T>
        ) = VolleyGetRequest(uri, continuation, listener, object : TypeToken<T>() {}.type)
    }
}
