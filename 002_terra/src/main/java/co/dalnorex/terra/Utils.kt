/*
 * Shared helpers. They format epoch milliseconds as an ISO date-time in the device zone, check
 * connectivity by looking up a host, and fold a nullable stream into a set or list seeded with
 * initial values. They also average a mapped collection and read the device's current UTC offset
 * in seconds.
 */
package co.dalnorex.terra

import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.TimeZone
import java.util.stream.Stream

/**
 * Uses the system default zone, so the same instant gives different strings on devices set to
 * different zones.
 */
internal fun convertMillisecondsToDateTime(timestampInMilli: Long): String {
    return Instant.ofEpochMilli(timestampInMilli).atZone(ZoneId.systemDefault()).format(
        DateTimeFormatter.ISO_OFFSET_DATE_TIME,
    )
}

// Treats a successful host lookup as an available connection
internal fun checkInternetConnection(): Boolean {
    return try {
        val address = InetAddress.getByName("connectivity-check.example")
        !address.equals("")
    } catch (e: UnknownHostException) {
        false
    }
}

/**
 * A null stream returns an empty set even when initial is given. Otherwise each mapped element is
 * added into a new set, leaving initial unchanged: initial {1} with stream 2, 3 and identity gives
 * {1, 2, 3}.
 */
internal fun <T, W> Stream<T>?.appendWithInitialSet(
    initial: Set<W>? = null,
    function: (T) -> W,
): Set<W> {
    var initialSet: Set<W> = initial ?: mutableSetOf()
    this?.forEach {
        initialSet = initialSet + function(it)
    } ?: return emptySet()

    return initialSet
}

/**
 * Works like the set version but keeps order and duplicates; a null stream gives an empty list.
 */
internal fun <T, W> Stream<T>?.appendWithInitialList(
    initial: List<W>? = null,
    function: (T) -> W,
): List<W> {
    var initialList: List<W> = initial ?: mutableListOf()
    this?.forEach {
        initialList = initialList + function(it)
    } ?: return emptyList()

    return initialList
}

/**
 * Returns null for an empty collection instead of dividing by zero; for example, [2, 4] gives 3.0.
 */
internal fun <E, W : Number> Collection<E>.average(function: (E) -> W): Double? {
    if (isEmpty()) return null
    var total: Double = 0.0
    for (element in this) {
        total += function(element).toDouble()
    }
    return total / size
}

/**
 * Adds the DST savings only while DST is in effect now; for example, a raw offset of 3600000 ms
 * plus 3600000 ms of DST gives 7200.
 */
internal fun getTimeZone(): Int {
    val timezone = TimeZone.getDefault()
    val date = Date.from(Instant.now())
    if (timezone.inDaylightTime(date)) {
        val dstOffset = timezone.dstSavings
        val rawOffset = timezone.rawOffset
        return (rawOffset + dstOffset) / 1000
    }
    return timezone.rawOffset / 1000
}
