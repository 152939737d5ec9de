// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): one row of a
// data type, its values by property name. A missing or null value reads as 0 (null for blobs); numbers are converted to the type asked for.
package com.samsung.android.sdk.healthdata

class HealthData internal constructor(private val values: Map<String, Any?>) {

    private fun number(property: String): Number? = values[property] as? Number

    fun getInt(property: String): Int = number(property)?.toInt() ?: 0
    fun getLong(property: String): Long = number(property)?.toLong() ?: 0L
    fun getFloat(property: String): Float = number(property)?.toFloat() ?: 0f
    fun getDouble(property: String): Double = number(property)?.toDouble() ?: 0.0
    fun getBlob(property: String): ByteArray? = values[property] as? ByteArray
}
