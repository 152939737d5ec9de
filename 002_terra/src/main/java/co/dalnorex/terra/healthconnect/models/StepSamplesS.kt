/*
 * Records a step count together with its timestamp in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

data class StepSamplesS(
  var steps: Long,
  var timestampInMilli: Long
)
