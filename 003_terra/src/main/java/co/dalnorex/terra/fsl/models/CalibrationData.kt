/*
 * Pairs a raw-bytes string with a serial, both private yet still part of equals and toString.
 */
package co.dalnorex.terra.fsl.models

data class CalibrationData(
    private val rawBytes: String,
    private val serial: String
)
