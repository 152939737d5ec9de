/*
 * Holds one latitude and longitude fix with its timestamp; every field is nullable and mutable.
 */
package co.dalnorex.terra.samsung.models

data class LocationSampleS(
  var latitude: Double?,
  var longitude: Double?,
  var timestampInMilli: Long?,
)
