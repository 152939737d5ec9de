/*
 * Mutable value record of a nullable SpO2 percentage and its nullable millisecond timestamp.
 */
package co.dalnorex.terra.googlefit.models

data class Spo2Sample(var Spo2Percentage:Float?,var timestampInMilli:Long?)
