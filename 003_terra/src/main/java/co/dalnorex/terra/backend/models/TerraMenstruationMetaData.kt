/*
 * Start and end times of a menstruation record, kept as unparsed nullable strings.
 */
package co.dalnorex.terra.backend.models

data class TerraMenstruationMetaData(
    var start_time: String? = null,
    var end_time: String? = null
)
