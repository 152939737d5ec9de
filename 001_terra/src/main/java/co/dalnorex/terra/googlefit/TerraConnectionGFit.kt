/*
 * Runs network work as coroutines on one private single-thread executor under a shared Job, so
 * launched calls run one at a time off the caller's thread. connectTerra posts to the Google Fit
 * authentication endpoint with dev-id and token headers. On a 200 reply it reads the user_id from
 * the JSON reply into userId. checkAuth hands a uniqueId and this scope to TerraServerCheck. stop
 * cancels the Job and shuts the executor, so it belongs after all other calls.
 */
package co.dalnorex.terra.googlefit

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import co.dalnorex.terra.checkInternetConnection
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

class TerraConnectionGFit(private val token: String, internal val devId: String, private val referenceId: String?, private val context: Context) :
        CoroutineScope {

    companion object {
        const val TAG = "ConnectTerraGoogle"
    }

    private val job = Job()
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    var userId = ""
    var authenticated = false

    /**
     * Each access wraps the same single executor, and the shared job parents every launch, so stop
     * cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher()

    @SuppressLint("HardwareIds")
    fun stop() {
        job.cancel()
        singleThreadExecutor.shutdown()
        Log.i(TAG, "Connected To Terra")
    }

    /**
     * The check runs on this scope's thread, receiving this instance so it can work with the
     * connection's state.
     */
    fun checkAuth(uniqueId: String) = launch {
        val connect = TerraServerCheck()
        connect.checkAuthRoutine(uniqueId, this@TerraConnectionGFit)
    }

    /**
     * The exceptions are thrown inside the launched coroutine, not to the caller. With a plain Job
     * a failure also cancels the shared job, so later launches will not run.
     */
    @Throws(IOException::class)
    fun connectTerra(
            referenceId: String? = this.referenceId,
            token: String = this.token,
            devId: String = this.devId,
            uniqueId: String?) = launch {
        // Both a uniqueId and a connection are required; offline with a uniqueId, nothing is sent
        // and no error is raised.
        if (uniqueId != null && checkInternetConnection()) {
            // With uniqueId "abc" and referenceId "r1", this yields
            // resource_user_identifier=abcgsdk&reference_id=r1.
            val serverURL: String = if (referenceId != null) {
                "https://api.sdk-vendor.example/v2/auth/authenticateSDKUser?resource=googlefit&resource_user_identifier=${uniqueId}gsdk&reference_id=${referenceId}"
            } else "https://api.sdk-vendor.example/v2/auth/authenticateSDKUser?resource=googlefit&resource_user_identifier=${uniqueId}gsdk"

            val url = URL(serverURL)
            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                setRequestProperty("dev-id", devId)
                setRequestProperty("token", token)
                setRequestProperty("Content-Type", "application/json; utf-8")
                setRequestProperty("Accept", "application/json")
                Log.i(TAG, "Connecting to Terra")

                // Reading responseCode sends the request, so every header must already be set
                // above.
                if (responseCode == 200) {
                    try {
                        val input = DataInputStream(inputStream)
                        val reader = BufferedReader(InputStreamReader(input))
                        // Only the first line is read, so the JSON reply must arrive on a single
                        // line.
                        val output = reader.readLine()

                        // Data is received in a JSONObject format
                        val outputJson = JSONObject(output)

                        // The user_id is then extracted from the JSONObject
                        userId = outputJson.get("user_id").toString()
                        Log.i(TAG, "Connected Terra User: $userId for reference Id: $referenceId")
                        disconnect()
                    } catch (exception: Exception) {
                        Log.e(TAG, "There was error reading connection msg")
                        throw Exception("$exception")
                    }
                }

                // For 4xx and 5xx codes, HttpURLConnection's inputStream throws, so those replies
                // end in the exception below carrying the code.
                if (responseCode != 200) {

                    try {
                        val input = DataInputStream(inputStream)
                        val reader = BufferedReader(InputStreamReader(input))
                        val output = reader.readLine()
                        Log.i(TAG, output)
                        disconnect()
                    } catch (exception: Exception) {
                        Log.e(TAG, "There was error with the request")
                        throw Exception("Failed: $exception with error code: $responseCode")
                    }
                }

                disconnect()
            }

        } else if (checkInternetConnection()) {

            throw IOException("Account log in either failed or did not approve scopes for profile")

        }
    }

}
