/*
 * Groups calibrated values with their activation timestamp and a list of trend values.
 */
package co.dalnorex.terra.fsl.models

data class CalibratedData(
    val data: List<Double>,
    val activationTimestamp: String,
    val trend: List<Double>
)
