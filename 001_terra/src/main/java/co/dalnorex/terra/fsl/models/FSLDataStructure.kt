/*
 * Bundles history and trend integer lists with age, type, serial and timestamps, filling clock
 * fields from the device when omitted.
 */
package co.dalnorex.terra.fsl.models

import java.time.Instant
import java.util.TimeZone

data class FSLDataStructure(
    var history: List<Int>,
    var trend: List<Int>,
    var age: Long,
    var type: String,
    var currentTimestamp: Long = Instant.now().epochSecond, var timezoneOffset: Int = TimeZone.getDefault().rawOffset/1000,
    var timestampOfMostRecentHistoryValue: Long,
    var serial: String = ""
)
