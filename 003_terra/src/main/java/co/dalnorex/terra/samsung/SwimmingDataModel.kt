/*
 * Holds an optional swimming summary; equals and hashCode are overridden together so instances
 * with equal lap contents compare and hash alike.
 */
package co.dalnorex.terra.samsung

data class SwimmingDataModel(val pool_length: Int? = null, val pool_length_unit: String? = null, val total_distance: Float? = null, val total_duration: Int? = null, val lengths: Array<Lap>? = null) {
    // Arrays are compared by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SwimmingDataModel

        if (pool_length != other.pool_length) return false
        if (pool_length_unit != other.pool_length_unit) return false
        if (total_distance != other.total_distance) return false
        if (total_duration != other.total_duration) return false
        // Both-null arrays are equal, null versus non-null is not; Lap elements compare by their
        // data-class equals.
        if (!lengths.contentEquals(other.lengths)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pool_length ?: 0
        result = 31 * result + (pool_length_unit?.hashCode() ?: 0)
        result = 31 * result + (total_distance?.hashCode() ?: 0)
        result = 31 * result + (total_duration ?: 0)
        // contentHashCode of a null array is 0, matching the null handling of other fields.
        result = 31 * result + lengths.contentHashCode()
        return result
    }
}
