/*
 * Carries one sleep session as millisecond start and end times, optional sample lists and nullable
 * heart-rate summaries.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * Omitted lists default to empty rather than null, and tz is computed by getTimeZone() for each
 * instance built without it.
 */
data class SleepData(
  var startTimeInMilli: Long,
  var endTimeInMilli: Long,
  var tz: Int = getTimeZone(),
  var manual: Boolean = false,
  var spo2: List<Spo2SampleS> = emptyList(),
  var hr: List<HRSampleS> = emptyList(),
  var hrv: List<HRVSampleS> = emptyList(),
  var sleepSamples: List<SleepSampleS> = emptyList(),
  var avgHr: Long? = null,
  var minHr: Long? = null,
  var maxHr: Long? = null,
  var avgHrv: Double? = null,
  var respiratoryData: List<BreathSampleS> = emptyList()
)
