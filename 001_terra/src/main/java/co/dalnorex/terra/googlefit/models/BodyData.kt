/*
 * Holds one body-metrics record; every field has a default, so it can be built empty and filled in
 * later.
 */
package co.dalnorex.terra.googlefit.models

/**
 * Sample lists default to empty lists and scalar readings to null; offset and dataSources cannot
 * change after construction.
 */
data class BodyData(
    val offset: Int = 0,
    val dataSources: List<Source>? = null,
    var startTimeMilli: Long? = null,
    var endTimeMilli: Long? = null,
    var oxygenSat: List<Spo2Sample>? = emptyList(),
    var bmrCalories: Float? = null,
    var glucoseSamples: List<GlucoseSample>? = emptyList(),
    var heightInM: Float? = null,
    var avgHr: Float? = null,
    var bodyFat: Float? = null,
    var hydrationInL: Float? = null,
    var bodyWeight: Float? = null,
    var bodyTemperature: Float? = null,
    var systolicBloodPressureInmmHg: Float? = null,
    var diastolicBloodPressureInmmHg: Float? = null,

)
