package co.dalnorex.terra

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant

@SuppressLint("HardwareIds")
class DataPost(private val devId: String, private val context: Context) {

    companion object {
        const val TAG = "DataPost"
    }

    private val uniqueId =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Maps a dataType to the SharedPreferences key holding its pending chunk timestamps. Any other
     * dataType, such as "fslSDK", gives a null key.
     */
    private val pendingChunkKeys: HashMap<String, String> =
        hashMapOf(
            "daily" to "co.dalnorex.terra.samsung.daily",
            "body" to "co.dalnorex.terra.samsung.body",
            "sleep" to "co.dalnorex.terra.samsung.sleep",
            "nutrition" to "co.dalnorex.terra.samsung.nutrition",
            "activity" to "co.dalnorex.terra.samsung.activity"
        )

    /**
     * Post data to terra API, will raise exception if the POST is unsuccessful.
     */
    @Throws(IOException::class)
    @SuppressLint("MutatingSharedPrefs")
    fun post(data: String, devId: String = this.devId, dataType: String, date: Instant? = null, reference: String? = null) {

        // "fslSDK" goes to the FreeStyle Libre hook with "sfsl" appended to the user id. Every
        // other dataType is placed into the Samsung path as given. A reference, when given, goes
        // with the push so that its webhook delivery can be matched.
        val serverURL = (if (dataType == "fslSDK") {
            "https://api.dalnorex.co/v2/hooks/freestylelibre/push?resource_user_id=${uniqueId}sfsl"
        } else {
            "https://api.dalnorex.co/v2/hooks/samsung/$dataType/push?resource_user_id=${uniqueId}"
        }) + (reference?.let { "&reference=$it" } ?: "")

        // Create connection
        val url = URL(serverURL)
        val myConnection =
            url.openConnection() as HttpURLConnection
        myConnection.requestMethod = "POST"
        myConnection.doOutput = true
        myConnection.doInput = true
        val jsonInputBytes = data.toByteArray(StandardCharsets.UTF_8)

        myConnection.setRequestProperty("dev-id", devId)
        myConnection.setRequestProperty(
            "Content-Type",
            "application/json; utf-8"
        )
        myConnection.setRequestProperty("Accept", "application/json")

        // Send the request
        try {
            val os = DataOutputStream(myConnection.outputStream)
            os.write(jsonInputBytes)
            os.flush()
            os.close()
            // The pending entry is removed only once the server has taken the body (status 200),
            // so a failed upload stays pending.
            if (date != null && myConnection.responseCode == 200) {
                val prefs = context.getSharedPreferences("co.dalnorex.terra.chunks", Context.MODE_PRIVATE)
                val dataEntries = prefs.getStringSet(
                    pendingChunkKeys[dataType], LinkedHashSet()
                )?.toMutableSet()
                if (!dataEntries.isNullOrEmpty()) {
                    // A stored entry that Instant.parse cannot read throws here and ends in the
                    // catch below as an IOException.
                    dataEntries.removeIf { Instant.parse(it) == date }
                    prefs.edit().putStringSet(pendingChunkKeys[dataType], dataEntries).apply()
                }
            }

        } catch (e: Exception) {
            // Any failure while writing or updating preferences is rethrown as a plain IOException
            // without the original cause.
            myConnection.disconnect()
            throw IOException("Cannot connect to server")
        }

        // For status 400 and above, HttpURLConnection.inputStream throws, so those responses end
        // in an IOException. Other non-200 codes only log the first body line.
        if (myConnection.responseCode != 200) {
            try {
                val stream = DataInputStream(myConnection.inputStream)
                val reader = BufferedReader(InputStreamReader(stream))
                val output: String = reader.readLine()
                Log.e(TAG, output)
                myConnection.disconnect()
            } catch (ex: Exception) {
                Log.e(TAG, "There was error reading connection error")
                throw IOException("Exception while pushing the notification  $ex.message")
            }
        } else {
            myConnection.disconnect()
        }
    }
}
