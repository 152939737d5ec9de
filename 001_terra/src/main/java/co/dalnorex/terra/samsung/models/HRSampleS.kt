/*
 * Heart-rate reading with a timestamp; samples with equal hr and timestamp are equal and collapse
 * in Sets.
 */
package co.dalnorex.terra.samsung.models

data class HRSampleS(
    var hr: Long,
    var timestampInMilli: Long,
)
