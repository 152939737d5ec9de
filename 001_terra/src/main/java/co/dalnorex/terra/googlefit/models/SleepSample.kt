/*
 * Mutable value record pairing a nullable integer sleep stage code with nullable start and end
 * times in milliseconds.
 */
package co.dalnorex.terra.googlefit.models

data class SleepSample(var SleepStage: Int?,var startTimeMilli: Long?,var endTimeMilli: Long?)
