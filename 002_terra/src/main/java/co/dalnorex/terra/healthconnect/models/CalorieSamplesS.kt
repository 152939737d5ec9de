/*
 * Pairs a calorie value with a timestamp; equality compares both fields.
 */
package co.dalnorex.terra.healthconnect.models

public data class CalorieSamplesS(
    var calories: Double,
    var timestampInMilli: Long
)
