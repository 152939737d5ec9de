/*
 * Holds one speed reading with its millisecond timestamp; the speed may be null.
 */
package co.dalnorex.terra.samsung

data class SpeedSampleS (val timestampInMilli : Long,
                              var speed : Double?)
