package co.dalnorex.terra.backend.models

/**
 * Times are kept as unparsed strings; name is the activity's type.
 */
data class TerraActivityMetaData(
    var start_time: String? = null,
    var end_time: String? = null,
    var name: String? = null
)
