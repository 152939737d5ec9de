package co.dalnorex.terra.healthconnect.models

import co.dalnorex.terra.getTimeZone

/**
 * tz defaults to getTimeZone(), evaluated for each new instance. Sample lists start empty, and
 * every list except spo2 may also be set to null.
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
)
