package co.dalnorex.terra.healthconnect.models

import java.util.Date

/**
 * Metadata of a body read: its upload type, its source and the window it covers.
 */
data class BodyMetadata(
    var uploadType: Int,
    var source: SourceData,
    var startTime: Date,
    var endTime: Date
)
