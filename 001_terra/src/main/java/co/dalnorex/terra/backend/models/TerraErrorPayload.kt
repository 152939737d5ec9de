/*
 * Holds an error reply whose message and status may both be null.
 */
package co.dalnorex.terra.backend.models

data class TerraErrorPayload (
    var message: String?,
    var status: String?
)
