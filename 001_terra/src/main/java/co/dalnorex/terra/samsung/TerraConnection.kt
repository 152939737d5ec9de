/*
 * Registers this Android device with the Terra auth service, or checks whether it is already
 * registered, using the device's ANDROID_ID as its identifier. Each request runs as a coroutine in
 * this object's own scope on one worker thread, so back-to-back calls run in order, one at a time.
 * connectTerra stores the returned id in userId and checkAuth sets authenticated, so callers
 * should read them after the returned Job completes.
 */
package co.dalnorex.terra.samsung

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

class TerraConnection(private val token: String, private val devId: String, private val referenceId: String?, private val context: Context): CoroutineScope {
    private val job = SupervisorJob()
    /**
     * Requests share this one thread because the coroutineContext getter wraps this same executor
     * each time it is read.
     */
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    // set the coroutine context to use the single-threaded dispatcher
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher() +
            CoroutineExceptionHandler { _, e -> Log.e(TAG, "Request failed: $e") }

    // stop the thread and cancel the coroutine
    fun stop() {
        job.cancel()
        // shutdown refuses new tasks but does not interrupt a request already blocked on the
        // network.
        singleThreadExecutor.shutdown()
        Log.i(TAG, "Connected To Terra")
    }

    // Terra user id, filled in once connectTerra succeeds
    var userId: String = ""

    @SuppressLint("HardwareIds")
    private val uniqueId: String = Settings.Secure.getString(
        context.contentResolver, Settings.Secure.ANDROID_ID
    )

    @Volatile
    var authenticated: Boolean = false

    /**
     * An exception here is raised inside the coroutine, so it fails only the returned Job and is
     * logged by the CoroutineExceptionHandler instead of reaching the caller.
     */
    @Throws(IOException::class)
    fun checkAuth(): Job = launch {
        // Only the device identifier and dev-id are sent, with no token, and a 200 status alone
        // counts as authenticated.
        val serverURL = "https://api.dalnorex.co/v2/auth/samsung/check_auth?resource_user_identifier=$uniqueId"
        val url = URL(serverURL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("dev-id", devId)
        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "application/json")

        // Set only once the reply arrives, so it keeps its last value while the request is in
        // flight or when the request throws.
        if (connection.responseCode != 200) {
            connection.disconnect()
            Log.e(TAG, "User not connected ${connection.responseCode}")
            authenticated = false
        } else {
            authenticated = true
        }


        connection.disconnect()
    }

    @Throws(IOException::class)
    fun connectTerra(referenceId: String? = this.referenceId, token: String = this.token, devId: String = this.devId): Job = launch{
        // The reference id is URL-encoded because it can be any text; for example "a b" becomes
        // "a+b".
        val serverURL = if (referenceId != null) {
            "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=samsung&resource_user_identifier=$uniqueId&reference_id=${URLEncoder.encode(referenceId, "UTF-8")}"
        } else {
            "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=samsung&resource_user_identifier=$uniqueId"
        }

        val url = URL(serverURL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.doInput = true
        connection.setRequestProperty("dev-id", devId)
        connection.setRequestProperty("token", token)
        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "*/*")
        connection.setRequestProperty("Connection", "keep-alive")

        Log.i(TAG, "Connecting to Terra")

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            lateinit var output : String
            try {
                // Only the first line of the body is read, so the JSON reply must fit on one line.
                output = BufferedReader(InputStreamReader(DataInputStream(connection.inputStream))).readLine()
                val outputJson = JSONObject(output)

                // get throws if user_id is absent, which fails the Job and leaves userId
                // unchanged.
                userId = outputJson.get("user_id").toString()
                Log.i(TAG, "Connected Terra User: $userId for reference Id: $referenceId")

                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "There was error reading connection msg")

                // Thrown inside launch, this fails the returned Job only; later calls on this
                // instance still run.
                throw IOException("$e")
            }
        }

        // If we have failed, log the response
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            lateinit var output : String
            try {
                // For 4xx and 5xx statuses HttpURLConnection throws from inputStream, so those
                // replies usually end in the catch below, whose message carries the status code.
                output = BufferedReader(InputStreamReader(DataInputStream(connection.inputStream))).readLine()

                Log.i(TAG, output)

                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "There was error with the request")

                throw IOException("Failed: $e with error code: ${connection.responseCode}")
            }
        }

        // Reached only when neither branch threw.
        connection.disconnect()
    }

    companion object {
        const val TAG = "ConnectTerraSamsung"
    }

}
