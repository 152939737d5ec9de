/*
 * Holds one activity session as a mutable record: start and end times in milliseconds, an activity
 * type string, sets of heart rate, heart rate variability, location, power, cadence, oxygen
 * saturation and elevation samples, and nullable summary figures such as heart rate, speed, pace,
 * distance, steps and energy.
 */
package co.dalnorex.terra.samsung.models

/**
 * As a data class, equals and hashCode cover every constructor property, and all are vars, so
 * changing one after putting an instance in a hash-based set or map changes its hash.
 */
data class ActivityData(
        var startTimeMilli: Long,
        var endTimeMilli: Long,
        var hr: MutableSet<HRSampleS>,
        var hrv: MutableSet<HRVSampleS>,
        var activityType: String,
        var location: MutableSet<LocationSampleS>,
        var power: MutableSet<PowerSampleS>,
        var cadence: MutableSet<CadenceSampleS>,
        var oxygenSat: MutableSet<Spo2SampleS>,
        var elevation: MutableSet<ElevationSampleS>,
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
        var minPace: Double?,
        var avgPace: Double?,
        var maxPace: Double?,
        var elevationGainedM: Double?,
        var floorsClimbed: Double?,
        var steps: Long?,
        var swimStrokes: Long?,
        var totalEnergyBurnt: Double?
)
