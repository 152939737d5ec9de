// Stand-in for the Health Connect client library (androidx.health.connect.client): the client.
// The device's Health Connect store is kept in memory, one per application: records inserted into
// it are really read back (type, time range, source apps, pages) and aggregated, and reads need
// the read permission of their record type to have been granted, as on a device.
package androidx.health.connect.client

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.WeakHashMap
import kotlin.reflect.KClass

interface HealthConnectClient {
    val permissionController: PermissionController

    suspend fun insertRecords(records: List<Record>): InsertRecordsResponse

    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>

    suspend fun aggregate(request: AggregateRequest): AggregationResult

    suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration>

    companion object {
        const val DEFAULT_PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        /** The intent action that opens Health Connect's settings. */
        @JvmStatic
        val ACTION_HEALTH_CONNECT_SETTINGS: String
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                "android.health.connect.action.HEALTH_HOME_SETTINGS"
            } else {
                "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
            }

        /**
         * From Android 14 Health Connect is part of the system; before, it is there when its
         * provider app is installed.
         */
        @JvmStatic
        @JvmOverloads
        fun getSdkStatus(context: Context, providerPackageName: String = DEFAULT_PROVIDER_PACKAGE_NAME): Int {
            // This never returns SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED: an installed provider
            // of any version counts as available, while the library also checks the provider's
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return SDK_AVAILABLE
            return try {
                context.packageManager.getPackageInfo(providerPackageName, 0)
                SDK_AVAILABLE
            } catch (e: PackageManager.NameNotFoundException) {
                SDK_UNAVAILABLE
            }
        }

        /** The same as [getSdkStatus] (its earlier name). */
        @JvmStatic
        @JvmOverloads
        fun sdkStatus(context: Context, providerPackageName: String = DEFAULT_PROVIDER_PACKAGE_NAME): Int =
            getSdkStatus(context, providerPackageName)

        @JvmStatic
        @JvmOverloads
        fun getOrCreate(context: Context, providerPackageName: String = DEFAULT_PROVIDER_PACKAGE_NAME): HealthConnectClient {
            check(getSdkStatus(context, providerPackageName) == SDK_AVAILABLE) { "Service not available" }
            // This gives the application's in-memory store, not a client bound to the provider.
            return InMemoryHealthConnectClient.of(context)
        }
    }
}

/** The device's store: records and granted permissions, shared by every client of one application. */
internal class InMemoryHealthConnectClient private constructor() : HealthConnectClient, PermissionController {
    private val records = mutableListOf<Record>()
    private val granted = mutableSetOf<String>()

    override val permissionController: PermissionController get() = this

    override suspend fun getGrantedPermissions(): Set<String> = synchronized(this) { granted.toSet() }

    fun grant(permissions: Set<String>) = synchronized(this) { granted.addAll(permissions) }

    /**
     * No write permission is checked here, while Health Connect throws SecurityException without
     * one.
     */
    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = synchronized(this) {
        this.records.addAll(records)
        InsertRecordsResponse(records.map { UUID.randomUUID().toString() })
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val matching = select(request.recordType, request.timeRangeFilter, request.dataOriginFilter)
            .map { request.recordType.javaObjectType.cast(it) }
            .let { list -> if (request.ascendingOrder) list.sortedBy(::timeOf) else list.sortedByDescending(::timeOf) }
        // The page token here is the start index of the next page, while Health Connect's tokens
        // are opaque.
        val from = request.pageToken?.toInt() ?: 0
        val until = minOf(from + request.pageSize, matching.size)
        return ReadRecordsResponse(matching.subList(from, until), if (until < matching.size) until.toString() else null)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult =
        aggregate(request.metrics, request.timeRangeFilter, request.dataOriginFilter)

    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> {
        val start = request.timeRangeFilter.startTime
        val end = request.timeRangeFilter.endTime
        val slices = mutableListOf<AggregationResultGroupedByDuration>()
        var sliceStart = start
        while (sliceStart.isBefore(end)) {
            val sliceEnd = minOf(sliceStart.plus(request.timeRangeSlicer), end)
            val result = aggregate(request.metrics, TimeRangeFilter.between(sliceStart, sliceEnd), request.dataOriginFilter)
            if (request.metrics.any { it in result }) {
                slices.add(AggregationResultGroupedByDuration(result, sliceStart, sliceEnd, ZoneId.systemDefault().rules.getOffset(sliceStart)))
            }
            sliceStart = sliceEnd
        }
        return slices
    }

    private fun aggregate(metrics: Set<AggregateMetric<*>>, range: TimeRangeFilter, origins: Set<DataOrigin>): AggregationResult {
        val values = mutableMapOf<AggregateMetric<*>, Any>()
        val sources = mutableSetOf<DataOrigin>()
        for (metric in metrics) {
            val input = select(metric.recordType, range, origins)
            metric.compute(input, range)?.let { value ->
                values[metric] = value
                input.mapTo(sources) { it.metadata.dataOrigin }
            }
        }
        return AggregationResult(values, sources)
    }

    /** The records of a type (read permission needed) in a range, from the given apps or all. */
    private fun select(type: KClass<out Record>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<Record> = synchronized(this) {
        val permission = HealthPermission.getReadPermission(type)
        if (permission !in granted) throw SecurityException("Caller doesn't have $permission")
        records.filter { record ->
            type.java.isInstance(record) &&
                (origins.isEmpty() || record.metadata.dataOrigin in origins) &&
                when (record) {
                    is InstantaneousRecord -> range.contains(record.time)
                    is IntervalRecord -> range.overlaps(record.startTime, record.endTime)
                    else -> false
                }
        }
    }

    private fun timeOf(record: Record): Instant = when (record) {
        is InstantaneousRecord -> record.time
        is IntervalRecord -> record.startTime
        else -> Instant.EPOCH
    }

    companion object {
        private val stores = WeakHashMap<Context, InMemoryHealthConnectClient>()

        @Synchronized
        fun of(context: Context): InMemoryHealthConnectClient =
            stores.getOrPut(context.applicationContext ?: context) { InMemoryHealthConnectClient() }
    }
}
