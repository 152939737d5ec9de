// Stand-in for the Health Connect client library (androidx.health.connect.client): aggregate
// metrics and their results. A metric knows its record type and how to fold the records of a time
// range into one value; the client (HealthConnectClient.kt) picks the records and runs it.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass

class AggregateMetric<T : Any> internal constructor(
    internal val recordType: KClass<out Record>,
    internal val metricKey: String,
    private val fold: (List<Record>, TimeRangeFilter) -> T?,
) {
    internal fun compute(records: List<Record>, range: TimeRangeFilter): T? = fold(records, range)

    override fun toString() = metricKey

    internal companion object {
        /** Share of an interval record's span that lies in the range (1 for an empty span in it). */
        fun share(record: IntervalRecord, range: TimeRangeFilter): Double {
            val span = Duration.between(record.startTime, record.endTime).toMillis()
            if (span <= 0) return if (range.contains(record.startTime)) 1.0 else 0.0
            return overlap(record.startTime, record.endTime, range).toMillis().toDouble() / span
        }

        fun overlap(start: Instant, end: Instant, range: TimeRangeFilter): Duration {
            val from = maxOf(range.startTime, start)
            val to = minOf(range.endTime, end)
            return if (to.isAfter(from)) Duration.between(from, to) else Duration.ZERO
        }

        /** Sum of a value of interval records, each counted by the share of it in the range. */
        inline fun <reified R : IntervalRecord, T : Any> total(
            key: String,
            crossinline value: (R) -> Double?,
            crossinline wrap: (Double) -> T,
        ) = AggregateMetric(R::class, key) { records, range ->
            val parts = records.filterIsInstance<R>().mapNotNull { r -> value(r)?.let { it * share(r, range) } }
            // This adds up records from every app, while Health Connect deduplicates overlapping
            // data from several apps by their priority.
            if (parts.isEmpty()) null else wrap(parts.sum())
        }

        /** The values of instantaneous records in the range, or of series samples in the range. */
        inline fun <reified R : Record> values(
            records: List<Record>,
            range: TimeRangeFilter,
            crossinline points: (R) -> List<Pair<Instant, Double>>,
        ): List<Double> = records.filterIsInstance<R>().flatMap(points).filter { range.contains(it.first) }.map { it.second }

        inline fun <reified R : Record, T : Any> average(
            key: String,
            crossinline points: (R) -> List<Pair<Instant, Double>>,
            crossinline wrap: (Double) -> T,
        ) = AggregateMetric(R::class, key) { records, range ->
            values<R>(records, range, points).takeIf { it.isNotEmpty() }?.let { wrap(it.average()) }
        }

        inline fun <reified R : Record, T : Any> minimum(
            key: String,
            crossinline points: (R) -> List<Pair<Instant, Double>>,
            crossinline wrap: (Double) -> T,
        ) = AggregateMetric(R::class, key) { records, range -> values<R>(records, range, points).minOrNull()?.let { wrap(it) } }

        inline fun <reified R : Record, T : Any> maximum(
            key: String,
            crossinline points: (R) -> List<Pair<Instant, Double>>,
            crossinline wrap: (Double) -> T,
        ) = AggregateMetric(R::class, key) { records, range -> values<R>(records, range, points).maxOrNull()?.let { wrap(it) } }

        /**
         * Integral of a rate given by instantaneous records: each record's rate (per day) holds from
         * its time until the next record's, the last one until the end of the range.
         */
        inline fun <reified R : InstantaneousRecord, T : Any> integral(
            key: String,
            crossinline perDay: (R) -> Double,
            crossinline wrap: (Double) -> T,
        ) = AggregateMetric(R::class, key) { records, range ->
            val sorted = records.filterIsInstance<R>().sortedBy { it.time }
            val parts = sorted.mapIndexedNotNull { i, r ->
                val until = sorted.getOrNull(i + 1)?.time ?: range.endTime
                val held = overlap(r.time, until, range)
                if (held.isZero) null else perDay(r) * held.toMillis() / 86_400_000.0
            }
            if (parts.isEmpty()) null else wrap(parts.sum())
        }
    }
}

/** The values of the requested metrics that have data, and the apps that data came from. */
class AggregationResult internal constructor(
    private val values: Map<AggregateMetric<*>, Any>,
    val dataOrigins: Set<DataOrigin>,
) {
    operator fun contains(metric: AggregateMetric<*>): Boolean = metric in values

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}

class AggregationResultGroupedByDuration internal constructor(
    val result: AggregationResult,
    val startTime: Instant,
    val endTime: Instant,
    val zoneOffset: ZoneOffset,
)
