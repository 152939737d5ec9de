/*
 * Holds a daily record's start and end time strings and upload type.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyMetaData(
    var start_time: String?=null,
    var end_time: String?=null,
    var upload_type: Long?=null
    )
