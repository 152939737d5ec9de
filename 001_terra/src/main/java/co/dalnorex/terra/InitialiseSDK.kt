/*
 * Fetches SDK initialisation data from the initSDK endpoint, keyed by the device's Android ID, and
 * hands the parsed model to a caller's callback. initialiseSDK launches initSDK, and when that job
 * ends it passes the shared initTerraResult field to the callback. initSDK writes that field only
 * after a 200 response whose first body line Gson can parse. All coroutines run on one
 * single-thread executor under a SupervisorJob.
 */
package co.dalnorex.terra

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class InitialiseSDK(devId:String,context:Context): CoroutineScope {
    // Define internal variables
    private val job: CompletableJob = SupervisorJob()
    /**
     * Having one thread runs requests from repeated initialiseSDK calls one after another, never
     * in parallel.
     */
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    /**
     * All coroutines run on one thread and share job as their parent; a failed request fails only
     * its own coroutine, and its error is logged rather than left uncaught.
     */
    override val coroutineContext: CoroutineContext
        get()= singleThreadExecutor.asCoroutineDispatcher() + job +
            CoroutineExceptionHandler { _, e -> Log.e("ConnectTerraSamsung", "Initialisation failed: $e") }


    private val devId = devId
    private val context = context
    private val gson = Gson()
    /**
     * This value is sent as resource_user_identifier, so the same device always asks for the same
     * user record.
     */
    @SuppressLint("HardwareIds")
    private val uniqueId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Stays null until a successful parse and is never reset, so after a failed call the callback
     * gets whatever an earlier call stored.
     */
    internal var initTerraResult:InitialiseSDKModel? = null

    /**
     * Launched on the class scope, not as a child of the caller's coroutine, so its failure goes
     * to the exception handler and does not cancel initialiseSDK's job.
     */
    private fun initSDK(): Job = launch {

        // Create connection
        val serverURL = "https://api.dalnorex.co/v2/auth/initSDK?resource_user_identifier=$uniqueId"
        val url = URL(serverURL)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.doInput = true

        connection.setRequestProperty("dev-id", devId)
        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "*/*")
        connection.setRequestProperty("Connection", "keep-alive")

        Log.i("ConnectTerraSamsung", "Connecting to Terra")



        // Get the response
        if(connection.responseCode==200){
            // Only the first line of the body is read and parsed; a read or parse error is
            // rethrown as IOException and initTerraResult keeps its old value.
            try {
                val stream = DataInputStream(connection.inputStream)
                val reader = BufferedReader(InputStreamReader(stream))
                val output: String = reader.readLine()
                initTerraResult = gson.fromJson(output, InitialiseSDKModel::class.java)

            } catch (ex: Exception) {
                Log.e("ConnectTerraSamsung", "There was error reading connection msg")
                throw IOException(ex.toString())
            }
        }
        // Get any error
        if(connection.responseCode != 200){
            // For statuses of 400 or more, HttpURLConnection.getInputStream throws, so this branch
            // usually ends in the catch, which rethrows with the status code for the handler to
            // log.
            try {
                val stream = DataInputStream(connection.inputStream)
                val reader = BufferedReader(InputStreamReader(stream))
                val output: String = reader.readLine()
                Log.i("ConnectTerraSamsung", output)
            } catch (ex: Exception) {
                Log.e("ConnectTerraSamsung", "There was error with the request")
                throw IOException("Failed: $ex with error code: ${connection.responseCode}")
            }
        }

        // Close connection
        connection.disconnect()
    }

    /**
     * The callback runs on the executor thread, not the caller's thread.
     */
    fun initialiseSDK(result: (InitialiseSDKModel?) -> Unit): Job = launch {
        // invokeOnCompletion fires on success, failure or cancellation alike, so the callback
        // always runs and gets null when no parse has succeeded yet.
        initSDK().invokeOnCompletion {
            result(initTerraResult)
        }
    }
}
