/*
 * Wraps a single Volley request queue in a process-wide singleton and turns string, JSON and image
 * GET requests into Kovenant promises. The queue exists only after initialize has run with a
 * Context. Each send method rejects at once while the queue is missing, and otherwise resolves or
 * rejects from Volley's listener callbacks. The JSON path can add a portal token from
 * PortalManager as a query parameter. Failures are handled differently per request type: string
 * requests reject with a new Exception, JSON requests reject with the Volley error itself, and
 * image requests resolve with null.
 */
package com.esri.indoors.helpers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.esri.indoors.managers.PortalManager
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.Promise
import org.json.JSONObject

class RequestHelper private constructor() {

    companion object {
        internal val TAG = RequestHelper::class.java.simpleName
        /**
         * Built on first access from the Holder object, so every caller shares one instance.
         */
        val instance: RequestHelper by lazy {
            Holder.INSTANCE
        }
        /**
         * Exposed to Java under the name sharedInstance.
         */
        @JvmName("sharedInstance") fun getInstance() = instance
    }

    // Lazy holder
    private object Holder {
        val INSTANCE = RequestHelper()
    }

    /**
     * Stays null until initialize runs, and every send method checks it before queuing.
     */
    private var requestQueue: RequestQueue? = null

    fun initialize(context: Context) {
        // Stops any earlier queue's dispatchers first, so calling initialize again does not leave
        // two queues running.
        requestQueue?.stop()
        requestQueue = Volley.newRequestQueue(context)
    }

    fun sendStringRequest(url: String): Promise<String, Exception> {
        val deferred = deferred<String, Exception>()
        if (requestQueue == null) {
            Log.d(TAG, "Call initialize for the RequestHelper before sending requests.")
            deferred.reject(Exception("Call initialize for the RequestHelper before sending requests."))
            return deferred.promise
        }

        val request = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    deferred.resolve(response)
                },
                Response.ErrorListener { error ->
                    Log.e(TAG, "String request failed: ${error?.networkResponse?.statusCode}: ${error?.message}")
                    // The status code reads as null when the error has no network response, such
                    // as on a timeout or lost connection.
                    deferred.reject(Exception("String request failed: ${error?.networkResponse?.statusCode}: ${error?.message}"))
                })

        requestQueue?.add(request)

        return deferred.promise
    }

    fun sendJSONRequest(url: String, appendToken: Boolean): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        if (requestQueue == null) {
            Log.d(TAG, "Call initialize for the RequestHelper before sending requests.")
            deferred.reject(Exception("Call initialize for the RequestHelper before sending requests."))
            return deferred.promise
        }

        Log.d(TAG, "Sending json request: $url")

        // The token is only fetched when appendToken is set, and a null token leaves the URL
        // unchanged.
        val portalToken = if (appendToken) PortalManager.instance.getToken() else null
        val tokenizedUrl = if (portalToken != null) {
            // appendQueryParameter keeps any existing query parameters and adds the token after
            // them.
            Uri.parse(url).buildUpon().appendQueryParameter("token", portalToken).build().toString()
        } else url

        // The null body makes this a plain GET, and the logs use the URL without the token.
        val request = JsonObjectRequest(Request.Method.GET, tokenizedUrl, null,
                Response.Listener { response ->
                    Log.d(TAG, "Json request was successful: $url")
                    deferred.resolve(response)
                },
                Response.ErrorListener { error ->
                    Log.e(TAG, "Json request failed: $url: ${error?.networkResponse?.statusCode}: ${error?.message}")
                    // Rejects with the VolleyError itself, so callers can read its network
                    // response.
                    deferred.reject(error)
                })

        requestQueue?.add(request)

        return deferred.promise
    }

    /**
     * A maxWidth or maxHeight of 0 leaves that dimension unbounded, so the defaults decode at full
     * size.
     */
    fun sendImageRequest(url: String, maxWidth: Int = 0, maxHeight: Int = 0): Promise<Bitmap?, Exception> {
        val deferred = deferred<Bitmap?, Exception>()

        if (requestQueue == null) {
            Log.d(TAG, "Call initialize for the RequestHelper before sending requests.")
            deferred.reject(Exception("Call initialize for the RequestHelper before sending requests."))
            return deferred.promise
        }

        Log.d(TAG, "Sending image request: $url")

        val request = ImageRequest(url, Response.Listener { response  ->
                        Log.d(TAG, "Image request was successful: $url")
                        deferred.resolve(response)
                    }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
                    Response.ErrorListener { error ->
                        Log.e(TAG, "Image request failed: $url: ${error?.networkResponse?.statusCode}: ${error?.message}")
                        // A failed download resolves with null rather than rejecting, so only an
                        // uninitialized queue reaches the promise's failure path.
                        deferred.resolve(null)
                    })

        requestQueue?.add(request)

        return deferred.promise
    }

    fun stop() {
        // Keeps the stopped queue referenced, and initialize replaces it.
        requestQueue?.stop()
    }
}
