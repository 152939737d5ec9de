/*
 * Holds one body-measurement read: a time window in milliseconds, a tz value, a manual flag, and
 * one list per kind of sample, each empty by default. The primary constructor takes the window
 * directly. The secondary constructor takes a summary and metadata, copies the window from the
 * metadata's start and end times, then stores both.
 */
package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * Unless passed, tz is computed by getTimeZone() each time an instance is built, and manual is
 * false. The secondary constructor passes neither, so it always gets these defaults. Among the
 * sample lists, only spo2 cannot be null.
 */
data class BodyData(
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var tz: Int = getTimeZone(),
    var manual: Boolean = false,
    var heightInM: List<HeightSampleS>? = emptyList(),
    var weightInKg: List<WeightSampleS>? = emptyList(),
    var vo2MaxSeries: List<VO2SampleS>? = emptyList(),
    var bodyFat: List<BodyFatSampleS>? = emptyList(),
    var hrv: List<HRVSampleS>? = emptyList(),
    var hr: List<HRSampleS>? = emptyList(),
    var bmr: List<BMRSampleS>? = emptyList(),
    var spo2: List<Spo2SampleS> = emptyList(),
    var bloodGlucose: List<BloodGlucoseSampleS>? = emptyList(),
    var bloodPressure: List<BloodPressureSampleS>? = emptyList(),
    var bodyTemperature: List<BodyTemperatureS>? = emptyList(),
    var boneMass: List<BoneMassSampleS>? = emptyList(),
    var leanBodyMass: List<LeanBodySampleS>? = emptyList()
) {
    /** Summary and metadata of a one-window read; null for the per-day reads. */
    var summary: BodyAvgSummary? = null
    var metadata: BodyMetadata? = null

    /** A one-window read: the window comes from the metadata. */
    constructor(
        summary: BodyAvgSummary,
        metadata: BodyMetadata,
        hr: List<HRSampleS>,
        spo2: List<Spo2SampleS>,
        bodyFat: List<BodyFatSampleS>,
        weight: List<WeightSampleS>,
        height: List<HeightSampleS>,
        leanBody: List<LeanBodySampleS>,
        boneMass: List<BoneMassSampleS>,
        bodyTemperature: List<BodyTemperatureS>,
        bmr: List<BMRSampleS>,
        vo2Max: List<VO2SampleS>,
        bloodPressure: List<BloodPressureSampleS>,
        hrv: List<HRVSampleS>,
        bloodGlucose: List<BloodGlucoseSampleS>,
    ) : this(
        metadata.startTime.time, metadata.endTime.time,
        heightInM = height, weightInKg = weight, vo2MaxSeries = vo2Max, bodyFat = bodyFat, hrv = hrv, hr = hr,
        bmr = bmr, spo2 = spo2, bloodGlucose = bloodGlucose, bloodPressure = bloodPressure,
        bodyTemperature = bodyTemperature, boneMass = boneMass, leanBodyMass = leanBody,
    ) {
        // Because summary and metadata are body properties, the data-class equals, hashCode,
        // toString and copy ignore them, so copy() of a one-window read returns both as null.
        this.summary = summary
        this.metadata = metadata
    }
}
