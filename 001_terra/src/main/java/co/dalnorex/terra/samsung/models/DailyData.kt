/*
 * Holds readings over a window from startTimeMilli to endTimeMilli: sets of hr, hrv and spo2
 * samples, plus nullable summary figures.
 */
package co.dalnorex.terra.samsung.models

/**
 * The sample fields are Sets, so samples that compare equal are kept only once.
 */
data class DailyData(
    var startTimeMilli: Long,
    var endTimeMilli: Long,
    var hr: Set<HRSampleS>,
    var hrv: Set<HRVSampleS>,
    var spo2: Set<Spo2SampleS>,

    var minHr: Long?,
    var avgHr: Long?,
    var maxHr: Long?,
    var restingHr: Long?,

    var avgHrv: Double?,

    var activityMilliSeconds: Long?,

    var activeEnergyBurnt: Double?,
    var basalEnergyBurnt: Double?,
    var distanceM: Double?,
    var elevationGainedM: Double?,
    var floorsClimbed: Double?,
    var steps: Long?,
    var swimStrokes: Long?,
    var totalEnergyBurnt: Double?,

)
