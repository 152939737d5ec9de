/*
 * Holds integer history and trend readings with age, type, serial, state and timing fields.
 */
package co.dalnorex.terra.fsl.models

import java.time.Instant
import java.util.TimeZone

/**
 * The clock defaults are read at construction: epoch seconds now, and the zone's standard offset
 * in seconds, without daylight saving, so UTC+2 gives 7200.
 */
data class FSLDataStructure(
        var history: List<Int>,
        var trend: List<Int>,
        var age: Long,
        var type: String,
        var currentTimestamp: Long = Instant.now().epochSecond,
        var timezoneOffset: Int = TimeZone.getDefault().rawOffset / 1000,
        var timestampOfMostRecentHistoryValue: Long,
        var serial: String = "",
        var state: String = "UNKNOWN"
)
