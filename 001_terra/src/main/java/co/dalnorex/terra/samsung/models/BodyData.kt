/*
 * Bundles body sample sets, one per measure, for a window given by millisecond start and end
 * times.
 */
package co.dalnorex.terra.samsung.models

data class BodyData (
    var startTimeInMilli: Long,
    var endTimeInMilli: Long,
    var heightInM: Set<HeightSampleS>?,
    var weightInKg: Set<WeightSampleS>?,
    var bodyFat: Set<BodyFatSampleS>?,
    var hrv: Set<HRVSampleS>?,
    var hr: Set<HRSampleS>?,
    var bmr: Set<BMRSampleS>?,
    var spo2: Set<Spo2SampleS>,
    var bloodGlucose: Set<BloodGlucoseSampleS>?,
    var bloodPressure: Set<BloodPressureSampleS>?,
    var bodyTemperature: Set<BodyTemperatureS>?,
    var boneMass: Set<BoneMassSampleS>?,
    var leanBodyMass: Set<LeanBodySampleS>?
)
