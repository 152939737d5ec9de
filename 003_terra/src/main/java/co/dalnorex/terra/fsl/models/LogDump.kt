/*
 * Data class holding a raw log string with its serial number, time, and integer history and trend
 * lists.
 */
package co.dalnorex.terra.fsl.models

data class LogDump(
    private val raw_data: String,
    private val serial_number: String,
    private val time: String,
    private val history: ArrayList<Int>,
    private val trend: ArrayList<Int>
) {
}
