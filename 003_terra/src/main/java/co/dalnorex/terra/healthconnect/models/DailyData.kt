/*
 * Collects health readings for a time window bounded by start and end milliseconds: sets of
 * samples plus summary figures, where null means a figure was not set.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

data class DailyData(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var hr: Set<HRSampleS> = setOf(),
    var hrv: Set<HRVSampleS> = setOf(),
    var spo2: Set<Spo2SampleS> = setOf(),
    var distanceSamples: Set<DistanceSampleS> = setOf(),
    var speedSampleS: Set<SpeedSampleS> = setOf(),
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
    var totalEnergyBurnt: Double? = null,
)
