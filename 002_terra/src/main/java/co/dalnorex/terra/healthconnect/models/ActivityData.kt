/*
 * Holds one activity session as a mutable data class: start and end times, sample series such as
 * heart rate and location, and nullable summary figures that callers may change after
 * construction.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * tz is computed by getTimeZone() whenever an instance is built without it; hr, activityType and
 * every nullable summary field lack defaults, so each must be passed, with null for a missing
 * figure.
 */
data class ActivityData (
    var startTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,
    var endTimeMilli: Long,

    var hr : List<HRSampleS>,
    var hrv : List<HRVSampleS> = emptyList(),

    var activityType : String,
    var location : List<LocationSampleS> = emptyList(),
    var power : List<PowerSampleS> = emptyList(),
    var cadence : List<CadenceSampleS> = emptyList(),
    var oxygenSat : List<Spo2SampleS> = emptyList(),
    var elevation : List<ElevationSampleS> = emptyList(),

    var minHr : Long?,
    var avgHr : Long?,
    var maxHr : Long?,
    var restingHr : Long?,
    var avgHrv : Double?,
    var activityMilliSeconds : Long?,
    var activeEnergyBurnt : Double?,
    var bmrCalories : Double?,
    var distanceM : Double?,
    var avgSpeed : Double?,
    var minSpeed : Double?,
    var maxSpeed : Double?,
    var speed: List<SpeedSampleS>?,
    var minPace : Double?,
    var avgPace : Double?,
    var maxPace : Double?,
    var elevationGainedM : Double?,
    var floorsClimbed : Double?,
    var steps : Long?,
    var swimStrokes : Long?,
    var totalEnergyBurnt : Double?,
    var vo2Max : Double?
)
