/*
 * Holds nullable start and end times as strings, plus an upload type.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepMetaData(
    var end_time: String? = null,
    var start_time: String? = null,
    var upload_type: Int? = null,
)
