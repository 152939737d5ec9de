/*
 * Groups one sleep session's identifiers, description, sources, time bounds and sample lists, with
 * every field optional at construction.
 */
package co.dalnorex.terra.googlefit.models

data class SleepData(
    val summaryID: String? = null,
    val description: String? = null,
    val sessionAppSource: String? = null,
    val dataSources: List<Source>? = null,
    var startTimeMilli: Long? = null,
    var endTimeMilli: Long? = null,
    var oxygenSat: List<Spo2Sample>? = emptyList(),
    var sleepSamples: List<SleepSample>? = emptyList(),
    var hrSamples: List<HRSample>? =  emptyList()
)
