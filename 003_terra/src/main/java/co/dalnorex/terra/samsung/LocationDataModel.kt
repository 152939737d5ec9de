/*
 * Immutable location fix keyed by start_time; coordinates, altitude and accuracy default to 0f.
 */
package co.dalnorex.terra.samsung

data class LocationDataModel(val start_time: Long, val latitude: Float = 0f, val longitude: Float = 0f, val altitude: Float = 0f, val accuracy: Float = 0f)
