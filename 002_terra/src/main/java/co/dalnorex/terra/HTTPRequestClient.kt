/*
 * Sends one HTTP request with HttpURLConnection and can turn the reply into an object with Gson.
 * Builder collects the URL, method, headers, an optional body and an optional target class, and
 * build() wraps that Builder in a client. getResponseFromRequest or executeRequest then launches
 * makeRequest on the client's own single thread. That coroutine stores the parsed first line of
 * the success or error body in data. When the coroutine ends, the callback receives data, and then
 * the scope and its thread are closed. Failures are logged rather than thrown, so a failed request
 * leaves data null.
 */
package co.dalnorex.terra

import android.annotation.SuppressLint
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The client is its own CoroutineScope, so the launch in makeRequest runs on the coroutineContext
 * defined below.
 */
class HTTPRequestClient(private val builder: Builder) : CoroutineScope {

    companion object {
        const val TAG = "HTTPRequestClient"
    }

    private val job: CompletableJob = Job()
    /**
     * Holds null when the connection fails, when the body is empty or unparseable, or when
     * withInput was not called.
     */
    var data: Any? = null

    @SuppressLint("Recycle")
    private fun makeRequest(): Job = launch {
        // Configure connection
        var url: URL
        var urlConnection: HttpURLConnection

        url = URL(builder.url)

        try {
            // Returning here ends the coroutine normally, so the completion handlers still run
            // with data null.
            urlConnection = url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            e.printStackTrace()
            return@launch
        }

        // Configure request
        urlConnection.apply {
            doInput = builder.input
            doOutput = builder.output
            requestMethod = builder.method
            // doInput ends up true whatever builder.input is, and builder.input only decides
            // whether the body is parsed below.
            doInput = true
            setRequestProperty("Content-Type", "application/json; utf-8")
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Connection", "keep-alive")

            // These run after the defaults, so a header with the same name, such as Content-Type,
            // replaces the default value.
            for (header in builder.headers.entries) {
                setRequestProperty(header.key, header.value)
            }

            // Create output stream
            if (builder.output) {
                try {
                    val oStream = DataOutputStream(outputStream)
                    // The body must be written before responseCode is read, because reading
                    // responseCode sends the request.
                    oStream.write(builder.dataToPost.toByteArray())
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to write data to endpoint: ${builder.url}")
                }
            }

            // Create input stream
            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val iStream = DataInputStream(inputStream)
                    if (builder.input) {
                        try {
                            val reader = BufferedReader(InputStreamReader(iStream))
                            // Only the first line is parsed, so JSON spread over several lines
                            // fails with JsonSyntaxException.
                            val input = reader.readLine()
                            data = input?.let {
                                builder.gson.fromJson(
                                    it,
                                    builder.inputModel
                                )
                            }
                        } catch (e: IOException) {
                            Log.e(
                                TAG,
                                "Failed to read input from url: $url"
                            )
                        } catch (e: JsonSyntaxException) {
                            Log.e(TAG, "Failed to de-serialise JSON response from $e")
                        }
                    }
                }
                // Error bodies are parsed into the same inputModel as success bodies. An error with
                // no body has no error stream, and leaves data null.
                if (responseCode != HttpURLConnection.HTTP_OK && errorStream != null) {
                    val iStream = DataInputStream(errorStream)
                    if (builder.input) {
                        try {
                            val reader = BufferedReader(InputStreamReader(iStream))
                            val input = reader.readLine()
                            // There is no null check here, but Gson returns null for a null
                            // string, so an empty error body also leaves data null.
                            data = builder.gson.fromJson(
                                input,
                                builder.inputModel
                            )
                        } catch (e: IOException) {
                            Log.e(TAG, "Failed to read input from url: $url")
                        } catch (e: JsonSyntaxException) {
                            Log.e(TAG, "Failed to de-serialise JSON response from $e")
                        }
                    }
                }
            } catch (e: IOException) {
                // This also catches failures thrown while reading responseCode, which leaves data
                // null.
                Log.e(
                    TAG,
                    "Error connecting to server, likely due to internet connection missing"
                )
            }

            // Cleanup connection
            disconnect()
        }
    }

    /**
     * The callback runs after either success or failure, so callers must handle null and cast the
     * result to the inputModel class.
     */
    fun getResponseFromRequest(completion: (Any?) -> Unit) {
        makeRequest().invokeOnCompletion {
            // Hand the parsed response to the caller, then release the scope
            completion(data)
            // This cancels the shared job and stops the client's thread, so a later launch from
            // this client will not run. Each client serves one request.
            cancel()
            singleThreadExecutor.shutdown()
        }
    }

    /**
     * Use this when the reply is not needed, as with the DELETE in disconnect. Any parsed data is
     * kept in data but never handed to a caller.
     */
    fun executeRequest() {
        makeRequest().invokeOnCompletion {
            // cancel is registered as a handler when the job ends
            cancel()
            singleThreadExecutor.shutdown()
        }
    }

    /**
     * Each client owns this thread, and the completion handlers shut it down after the one
     * request.
     */
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()

    /**
     * All launches share one job and this client's one thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher()

    /**
     * The defaults are GET, no extra headers, no body and no parsing.
     */
    class Builder {
        var gson: Gson = Gson()
        var url: String? = null
        var method = "GET"
        var headers: HashMap<String, String> = hashMapOf()
        var input: Boolean = false
        var inputModel: Class<*>? = null
        var output: Boolean = false
        var dataToPost = ""

        fun setUrl(url: String) = apply { this.url = url }
        fun method(method: String) = apply { this.method = method }
        // The JvmName avoids a JVM signature clash with the setter Kotlin generates for the
        // headers property.
        @JvmName("setHeaders1")
        fun setHeaders(headers: HashMap<String, String>) = apply { this.headers = headers }

        fun withInput(inputModel: Class<*>) = apply {
            this.input = true
            this.inputModel = inputModel
        }

        fun withOutput(dataToPost: String) = apply {
            this.dataToPost = dataToPost
            this.output = true
        }

        // The object is serialised with the gson set at the time of this call, so replacing gson
        // later does not change this body.
        fun withOutput(data: Any) = apply {
            this.dataToPost = gson.toJson(data)
            this.output = true
        }

        // The client keeps this Builder itself, so changes made after build() but before the
        // request starts are still used.
        fun build() = HTTPRequestClient(this)
    }
}
