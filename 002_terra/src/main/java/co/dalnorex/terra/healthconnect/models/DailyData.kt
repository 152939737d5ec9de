/*
 * Holds the health readings for one time window, pairing raw sample lists with summary values such
 * as heart rate, steps, distance and energy.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * Only the two window bounds lack defaults, so an instance can be built from them alone and filled
 * in later. Sample lists start empty, summaries start null, and tz is read from getTimeZone() at
 * construction when not given.
 */
data class DailyData(
    var startTimeMilli:Long,
    var endTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,
    var hr: List<HRSampleS> = emptyList(),
    var hrv: List<HRVSampleS> = emptyList(),
    var spo2: List<Spo2SampleS> = emptyList(),
    var distanceSamples: List<DistanceSampleS> = emptyList(),
    var speedSampleS: List<SpeedSampleS> = emptyList(),
    var stepSamples: List<StepSamplesS> = emptyList(),
    var calorieSamples: List<CalorieSamplesS> = emptyList(),
    var floorClimbedSamples: List<FloorClimbedSampleS> = emptyList(),
    var minHr: Long? = null,
    var avgHr: Long? = null,
    var maxHr: Long? = null,
    var restingHr: Long? = null,
    var avgHrv: Double? = null,
    var activityMilliSeconds: Long? = null,
    var activeEnergyBurnt: Double? = null,
    var basalEnergyBurnt: Double? = null,
    var distanceM: Double? = null,
    var elevationGainedM: Double? = null,
    var floorsClimbed: Double? = null,
    var steps: Long? = null,
    var swimStrokes: Long? = null,
    var totalEnergyBurnt: Double? = null
)
