// Stand-in for the Health Connect client library (androidx.health.connect.client): the time range
// of a read or an aggregation, start inclusive, end exclusive.
package androidx.health.connect.client.time

import java.time.Instant

/**
 * Only between exists here; the library also offers before, after, none and LocalDateTime bounds.
 */
class TimeRangeFilter private constructor(val startTime: Instant, val endTime: Instant) {

    /** Whether an instant falls in [startTime, endTime). */
    fun contains(time: Instant): Boolean =
        !time.isBefore(startTime) && time.isBefore(endTime)

    /** Whether an interval [start, end) overlaps the range; an empty interval counts by its start. */
    fun overlaps(start: Instant, end: Instant): Boolean =
        if (!end.isAfter(start)) contains(start)
        else start.isBefore(endTime) && end.isAfter(startTime)

    companion object {
        @JvmStatic
        fun between(startTime: Instant, endTime: Instant): TimeRangeFilter {
            require(startTime.isBefore(endTime)) { "end time needs be after start time" }
            return TimeRangeFilter(startTime, endTime)
        }
    }
}
