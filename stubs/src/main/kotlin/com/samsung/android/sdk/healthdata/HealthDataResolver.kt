// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): reads and
// aggregates the rows the in-memory Samsung Health app holds (HealthDataStore's companion). A read or
// aggregate needs a connected store and the READ permission of its data type (SecurityException
// otherwise). The local time range keeps rows whose start + time offset lies in [start, end); filters
// and aggregate functions are computed over the rows.
package com.samsung.android.sdk.healthdata

import android.os.Handler
import java.io.Closeable

/**
 * The handler is stored but never read, so nothing is posted to it; the SDK uses it to pick the
 * thread that result listeners are called on.
 */
class HealthDataResolver(private val store: HealthDataStore, private val handler: Handler?) {

    fun read(request: ReadRequest): HealthResultHolder<ReadResult> {
        val rows = select(request.dataType, request.range, request.filter)
        val projected = rows.map { row ->
            request.properties?.let { props -> row.filterKeys { it in props } } ?: row
        }
        return ReadyResult(ReadResult(projected.map { HealthData(it) }))
    }

    fun aggregate(request: AggregateRequest): HealthResultHolder<AggregateResult> {
        val rows = select(request.dataType, request.range, null)
        val values = LinkedHashMap<String, Any?>()
        for (function in request.functions) {
            values[function.alias] = function.function.apply(rows.mapNotNull { it[function.property] as? Number })
        }
        return ReadyResult(AggregateResult(listOf(HealthData(values))))
    }

    private fun select(dataType: String, range: LocalTimeRange?, filter: Filter?): List<Map<String, Any?>> {
        store.checkConnected()
        val key = HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ)
        if (!HealthDataStore.isGranted(key)) throw SecurityException("No READ permission for $dataType")
        return HealthDataStore.rowsOf(dataType).filter { row ->
            (range == null || range.contains(row)) && (filter == null || filter.matches(row))
        }
    }

    internal class LocalTimeRange(
        private val startProperty: String,
        private val offsetProperty: String,
        private val start: Long,
        private val end: Long
    ) {
        fun contains(row: Map<String, Any?>): Boolean {
            val time = (row[startProperty] as? Number)?.toLong() ?: return false
            val local = time + ((row[offsetProperty] as? Number)?.toLong() ?: 0L)
            return local >= start && local < end
        }
    }

    class ReadRequest internal constructor(
        internal val dataType: String,
        internal val properties: Set<String>?,
        internal val range: LocalTimeRange?,
        internal val filter: Filter?
    ) {
        class Builder {
            private var dataType: String? = null
            private var properties: Set<String>? = null
            private var range: LocalTimeRange? = null
            private var filter: Filter? = null

            fun setDataType(dataType: String) = apply { this.dataType = dataType }
            fun setProperties(properties: Array<String>) = apply { this.properties = properties.toSet() }
            fun setFilter(filter: Filter) = apply { this.filter = filter }
            fun setLocalTimeRange(startTimeProperty: String, timeOffsetProperty: String, startTime: Long, endTime: Long) =
                apply { range = LocalTimeRange(startTimeProperty, timeOffsetProperty, startTime, endTime) }

            fun build(): ReadRequest =
                ReadRequest(requireNotNull(dataType) { "No data type set" }, properties, range, filter)
        }
    }

    class AggregateRequest internal constructor(
        internal val dataType: String,
        internal val range: LocalTimeRange?,
        internal val functions: List<Function>
    ) {
        enum class AggregateFunction {
            SUM;

            internal fun apply(values: List<Number>): Number? = if (values.isEmpty()) null else {
                if (values.all { it is Int || it is Long }) values.sumOf { it.toLong() } else values.sumOf { it.toDouble() }
            }
        }

        internal class Function(val function: AggregateFunction, val property: String, val alias: String)

        class Builder {
            private var dataType: String? = null
            private var range: LocalTimeRange? = null
            private val functions = mutableListOf<Function>()

            fun setDataType(dataType: String) = apply { this.dataType = dataType }
            fun setLocalTimeRange(startTimeProperty: String, timeOffsetProperty: String, startTime: Long, endTime: Long) =
                apply { range = LocalTimeRange(startTimeProperty, timeOffsetProperty, startTime, endTime) }
            fun addFunction(function: AggregateFunction, property: String, alias: String) =
                apply { functions.add(Function(function, property, alias)) }

            fun build(): AggregateRequest =
                AggregateRequest(requireNotNull(dataType) { "No data type set" }, range, functions.toList())
        }
    }

    /** Conditions on a row's properties. */
    abstract class Filter internal constructor() {
        internal abstract fun matches(row: Map<String, Any?>): Boolean

        companion object {
            @JvmStatic
            fun <T> eq(property: String, value: T): Filter = object : Filter() {
                override fun matches(row: Map<String, Any?>): Boolean {
                    val actual = row[property]
                    return if (actual is Number && value is Number) actual.toDouble() == value.toDouble()
                    else actual == value
                }
            }

            @JvmStatic
            fun and(first: Filter, vararg others: Filter): Filter = object : Filter() {
                override fun matches(row: Map<String, Any?>): Boolean =
                    first.matches(row) && others.all { it.matches(row) }
            }
        }
    }

    class ReadResult internal constructor(
        private val data: List<HealthData>
    ) : Iterable<HealthData>, Closeable {
        override fun iterator(): Iterator<HealthData> = data.iterator()
        /**
         * Closing frees nothing here, as the rows are a plain list, while the SDK's result holds a
         * cursor that close releases.
         */
        override fun close() {}
    }

    class AggregateResult internal constructor(
        private val data: List<HealthData>
    ) : Iterable<HealthData>, Closeable {
        override fun iterator(): Iterator<HealthData> = data.iterator()
        override fun close() {}
    }
}
