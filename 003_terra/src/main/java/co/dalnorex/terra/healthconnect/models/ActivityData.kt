/*
 * Holds one recorded activity as time bounds, sets of sample series and nullable summary figures,
 * with no logic of its own.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * The tz default calls getTimeZone() on each construction that omits it. Nullable summaries and
 * speed have no defaults, so every call must pass them, even as null. Because the series are sets,
 * duplicate samples are kept once.
 */
data class ActivityData(
    var startTimeMilli: Long,
    var tz: Int = getTimeZone(),
    var endTimeMilli: Long,
    var hr: Set<HRSampleS>,
    var hrv: Set<HRVSampleS> = setOf(),
    var activityType: String,
    var location: Set<LocationSampleS> = setOf(),
    var power: Set<PowerSampleS> = setOf(),
    var cadence: Set<CadenceSampleS> = setOf(),
    var oxygenSat: Set<Spo2SampleS> = setOf(),
    var elevation: Set<ElevationSampleS> = setOf(),


    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,

    var avgHrv: Double?,

    var activityMilliSeconds: Long?,
    var activeEnergyBurnt: Double?,
    var bmrCalories: Double?,

    var distanceM: Double?,

    var avgSpeed: Double?,
    var minSpeed: Double?,
    var maxSpeed: Double?,
    var speed: Set<SpeedSampleS>?,

    var minPace: Double?,
    var avgPace: Double?,
    var maxPace: Double?,

    var elevationGainedM: Double?,

    var floorsClimbed: Double?,
    var steps: Long?,

    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?,

)
