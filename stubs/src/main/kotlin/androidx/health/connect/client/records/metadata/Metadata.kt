// Stand-in for the Health Connect client library (androidx.health.connect.client): record
// metadata, i.e. which app wrote a record and how it was recorded.
package androidx.health.connect.client.records.metadata

/** The app (package) a record comes from. */
class DataOrigin(val packageName: String) {
    override fun equals(other: Any?) = other is DataOrigin && other.packageName == packageName
    override fun hashCode() = packageName.hashCode()
    override fun toString() = "DataOrigin($packageName)"
}

/**
 * No id, last-modified time, client record id or device, unlike the library's Metadata.
 */
class Metadata(
    val dataOrigin: DataOrigin = DataOrigin(""),
    val recordingMethod: Int = RECORDING_METHOD_UNKNOWN,
) {
    companion object {
        const val RECORDING_METHOD_UNKNOWN = 0
        const val RECORDING_METHOD_ACTIVELY_RECORDED = 1
        const val RECORDING_METHOD_AUTOMATICALLY_RECORDED = 2
        const val RECORDING_METHOD_MANUAL_ENTRY = 3
    }
}
