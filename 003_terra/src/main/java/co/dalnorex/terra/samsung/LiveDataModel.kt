/*
 * Immutable live sample keyed by start_time; every metric defaults to 0f.
 */
package co.dalnorex.terra.samsung

data class LiveDataModel(val start_time: Long, val heart_rate: Float = 0f, val cadence: Float = 0f, val count: Float = 0f, val power: Float = 0f, val speed: Float = 0f, val distance: Float = 0f)
