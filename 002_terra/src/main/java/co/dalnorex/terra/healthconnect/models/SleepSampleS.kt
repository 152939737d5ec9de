/*
 * One sleep stage, named by a string, lasting from start_time to end_time.
 */
package co.dalnorex.terra.healthconnect.models

data class SleepSampleS(
    val sleep_stage: String,
    val start_time: Long,
    val end_time: Long
)
