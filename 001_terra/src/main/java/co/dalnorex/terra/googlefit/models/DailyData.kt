/*
 * Holds one record pairing raw sample lists with summary numbers. dataSources and offset are fixed
 * at construction, and every other field is mutable so it can be set afterwards.
 */
package co.dalnorex.terra.googlefit.models

/**
 * distanceDeltaSamples and stepCadences are nullable but default to empty lists, so null can be
 * told apart from having no samples.
 */
data class DailyData (
    val dataSources:List<Source>? = null,
    val offset:Int = 0,
    var startTimeMilli:Long? = null,
    var endTimeMilli:Long? = null,
    var hrSamples: List<HRSample> = emptyList(),
    var totalCaloriesBurned:Float? = null,
    var bmrCalories:Float? = null,
    var distanceDeltaSamples:List<DistanceSample>? = emptyList(),
    var speedSamples:List<SpeedSample> = emptyList(),
    var stepCadences:List<StepCadenceSample>? = emptyList(),
    var steps:Int?= null,
    var minHr:Float?= null,
    var avgHr:Float?= null,
    var maxHr:Float?= null,
    var restingHr:Float?= null,
    var activityMilliSeconds:Int? = null,
    var distanceM:Float? = null,
    var elevationGainedM:Float?= null,
    var totalEnergyBurnt:Float?= null
)
