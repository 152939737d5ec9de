/*
 * Holds one position fix (latitude, longitude, accuracy, altitude and timestamp), each value
 * nullable.
 */
package co.dalnorex.terra.googlefit.models

data class LocationSample(val latitude: Float?, val longitude: Float?, val accuracyInMeters: Float?, val altitude: Float?, val timestamp: Long?)
