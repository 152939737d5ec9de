// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): reading the
// structured blobs of a row (an exercise's live_data, location_data, additional), which Samsung
// Health keeps as gzip-compressed JSON.
package com.samsung.android.sdk.healthdata

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

object HealthDataUtil {
    private val gson = Gson()

    private fun json(blob: ByteArray): String =
        GZIPInputStream(ByteArrayInputStream(blob)).use { it.readBytes().toString(Charsets.UTF_8) }

    @JvmStatic
    fun <T> getStructuredData(blob: ByteArray, clazz: Class<T>): T = gson.fromJson(json(blob), clazz)

    @JvmStatic
    fun <T> getStructuredDataList(blob: ByteArray, clazz: Class<T>): List<T> =
        JsonParser.parseString(json(blob)).asJsonArray.map { gson.fromJson(it, clazz) }
}
