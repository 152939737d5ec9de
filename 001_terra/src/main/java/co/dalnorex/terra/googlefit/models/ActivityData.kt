/*
 * Holds one activity's summary and sample series; identity fields like summaryID are fixed at
 * construction, while times, calories and samples are vars that can be reassigned afterwards.
 */
package co.dalnorex.terra.googlefit.models

/**
 * Every field has a default, so any subset can be set; only hrSamples and speedSamples are
 * non-null lists.
 */
data class ActivityData (
    val summaryID : String? = null,
    val description : String? = null,
    val sessionAppSource: String? = null,
    val dataSources : List<Source>? = null,
    var startTimeMilli: Long? = null,
    var endTimeMilli: Long? = null,
    var hrSamples:  List<HRSample> = emptyList(),
    var activityCaloriesBurned: Float? = null,
    var activityType: Int? = null,
    var locationSamples: List<LocationSample>? = emptyList(),
    var power: List<PowerSample>? = emptyList(),
    var pedalingCadence: List<CadenceSample>? = emptyList(),
    var revs: List<RevolutionsSample>? = emptyList(),
    var oxygenSat: List<Spo2Sample>? = emptyList(),
    var workoutExercises: List<WorkoutExercise>? = emptyList(),
    var bmrCalories : Float? = null,
    var distanceDeltaSamples: List<DistanceSample>? = emptyList(),
    var speedSamples: List<SpeedSample> = emptyList(),
    var stepCadences: List<StepCadenceSample>? = emptyList(),
    var steps: Int? = null
)
