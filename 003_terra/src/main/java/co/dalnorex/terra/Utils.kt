/*
 * Top-level helpers shared across the SDK: a cached zone offset, ISO timestamp formatting, a
 * reachability check by name lookup, stream-to-collection folding, averaging and string
 * encryption. Only timeZone holds state, and it is read once when this class loads.
 */
@file:JvmName("UtilsKt")

package co.dalnorex.terra

import android.annotation.SuppressLint
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.Key
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.TimeZone
import java.util.stream.Stream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Raw offset of the default zone in seconds, ignoring daylight saving, e.g. UTC+5:30 gives 19800.
 */
@JvmField val timeZone = TimeZone.getDefault().rawOffset / 1000

fun convertMillisecondsToDateTime(timestampInMilli: Long): String {
    val formatter: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    // Uses the device's zone, so on a device set to UTC an input of 0 gives 1970-01-01T00:00:00Z.
    val dateTime = Instant.ofEpochMilli(timestampInMilli).atZone(ZoneId.systemDefault())
    return dateTime.format(formatter)
}

/**
 * Any address that resolves yields true. Only an UnknownHostException yields false.
 */
fun checkInternetConnection(): Boolean {
    return try {
        //resolve a known host; failure to resolve means no connection
        val address: InetAddress = InetAddress.getByName("healthsync.example")
        !address.equals("")
    } catch (e: UnknownHostException) {
        false
    }
}

/**
 * A null stream gives an empty set and ignores initial. += on a read-only Set builds a new set
 * each time, so the initial passed in is left as it was and duplicate results collapse. The stream
 * is consumed.
 */
fun <T, W> Stream<T>?.appendWithInitialSet(
    initial: Set<W>? = null,
    function: (T) -> W
): Set<W> {
    if (this == null) return emptySet()
    var initialSet: Set<W> = initial ?: mutableSetOf()
    for (el in this) {
        initialSet += function(el)
    }
    return initialSet
}

/**
 * Same as above, but order and duplicates are kept. Each += builds a new list, so the initial list
 * passed in is not changed.
 */
fun <T, W> Stream<T>?.appendWithInitialList(
    initial: List<W>? = null,
    function: (T) -> W
): List<W> {
    if (this == null) return emptyList()
    var initialList: List<W> = initial ?: mutableListOf()
    for (el in this) {
        initialList += function(el)
    }
    return initialList
}

/**
 * Returns null for an empty collection, never 0. For example, values 1, 2 and 4 give 7 / 3 ≈ 2.33.
 */
fun <E, W: Number> Collection<E>.average(function: (E) -> W): Double? {
    if (this.isEmpty()) return null

    var sum = 0.0

    for (element in this) sum += function(element).toDouble()

    return sum / this.size
}

@SuppressLint("GetInstance")
fun encrypt(strToEncrypt: String): String? {
    try {
        val aesKey: Key = SecretKeySpec("YOUR_AES_KEY_16B".toByteArray(), "AES")
        val cipher =
            Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey)
        return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.encodeToByteArray()))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Returns the value cached at load, so a zone change afterwards is not seen.
 */
fun getTimeZone(): Int = timeZone
