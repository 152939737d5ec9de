/*
 * Builds per-day body health summaries from the Samsung Health data store. getBodyData launches a
 * coroutine on the manager and reads heart rate, blood oxygen, blood pressure, blood glucose, body
 * composition and body temperature records across the requested interval, turning each into sample
 * models. It then walks day windows from startTime's UTC day through endTime's UTC day, shifts
 * each window by timeZone, and filters every sample list into it. It emits one BodyData per day.
 * Results arrive only through the completion callback; the function itself returns the launched
 * coroutine's Job.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.maybeReadDataType
import co.dalnorex.terra.timeZone
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Holds the store that every read in getBodyData queries and the manager whose coroutine scope
 * runs that work.
 */
class Body internal constructor(
    internal val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {
    // Get body data function
    fun getBodyData(startTime: Instant, endTime: Instant, completion: (List<BodyData>) -> Unit) =
        samsungManager.launch {
            // The start is cut back to 00:00 UTC of startTime's day, in epoch seconds, so that
            // each loop step falls on a UTC day boundary. For example, an epochSecond of 90000
            // becomes 86400.
            val startInstant =
                startTime.truncatedTo(ChronoUnit.DAYS)
                    .epochSecond
            // One extra day is added as the loop's excluded end, so the loop runs from the start
            // day through endTime's day. With start and end on the same UTC day it yields one entry.
            val endInstant =
                endTime.truncatedTo(ChronoUnit.DAYS)
                    .epochSecond + ONE_DAY

            // The store is queried with the exact startTime and endTime, not the widened day
            // bounds. The first and last day windows can therefore hold fewer samples than a full
            // day has. A null read result falls through to an empty list.
            val heartRateData = maybeReadDataType(
                healthStore,
                DataTypes.HEART_RATE,
                startTime,
                endTime
            )?.asSequence()?.map {
                // Each record carries a list of series points, and the reduce concatenates them
                // into one flat list, treating a null series as empty. Records with series [a, b],
                // null and [c] give [a, b, c]. With no records, or a single record whose series is
                // null, the result is null and becomes an empty list.
                it.getValue(DataType.HeartRateType.SERIES_DATA)
            }?.reduceOrNull { acc, heartRates -> (acc ?: emptyList()).plus(heartRates ?: emptyList()) }?.map {
                HRSampleS(it.heartRate.toLong(), it.startTime.toEpochMilli())
            }?.toList() ?: emptyList()

            // This follows the same flatten-then-map steps as heart rate, giving one Spo2SampleS
            // per series point stamped with that point's start time in milliseconds.
            val spo2Data = maybeReadDataType(
                healthStore,
                DataTypes.BLOOD_OXYGEN,
                startTime,
                endTime
            )?.asSequence()?.map {
                it.getValue(DataType.BloodOxygenType.SERIES_DATA)
            }?.reduceOrNull { acc, oxygenSaturations ->
                (acc ?: emptyList()).plus(oxygenSaturations ?: emptyList())
            }?.map {
                Spo2SampleS(
                    it.oxygenSaturation, it.startTime.toEpochMilli()
                )
            }?.toList() ?: emptyList()

            // Blood pressure gives one sample per record, not per series point. Systolic and
            // diastolic stay null when the record lacks them.
            val bloodPressureData = maybeReadDataType(
                healthStore,
                DataTypes.BLOOD_PRESSURE,
                startTime,
                endTime
            )?.asSequence()?.map {
                BloodPressureSampleS(
                    it.startTime.toEpochMilli(),
                    it.getValue(DataType.BloodPressureType.SYSTOLIC)?.toDouble(),
                    it.getValue(DataType.BloodPressureType.DIASTOLIC)?.toDouble()
                )
            }?.toList() ?: emptyList()

            // Blood glucose gives one sample per record, and the level stays null when the record
            // has none.
            val bloodGlucoseData = maybeReadDataType(
                healthStore,
                DataTypes.BLOOD_GLUCOSE,
                startTime,
                endTime
            )?.asSequence()?.map {
                BloodGlucoseSampleS(
                    it.startTime.toEpochMilli(), it.getValue(DataType.BloodGlucoseType.GLUCOSE_LEVEL)?.toDouble()
                )
            }?.toList() ?: emptyList()

            // Body composition records are kept raw rather than mapped, because six different
            // fields are pulled from them per day. A null result here leaves all six BodyData
            // composition fields null.
            val bodyCompositionData = maybeReadDataType(
                healthStore,
                DataTypes.BODY_COMPOSITION,
                startTime,
                endTime
            )

            // The samples are collected into a set; whether equal samples collapse depends on
            // BodyTemperatureS equality. The per-day filter below turns them back into a list.
            val bodyTemperatureData = maybeReadDataType(
                healthStore,
                DataTypes.BODY_TEMPERATURE,
                startTime,
                endTime
            )?.asSequence()?.map {
                BodyTemperatureS(
                    it.startTime.toEpochMilli(), it.getValue(DataType.BodyTemperatureType.BODY_TEMPERATURE)?.toDouble()
                )
            }?.toSet() ?: emptySet()

            // Because the declared type is the read-only List, each += builds a new list holding
            // the previous entries plus the new day.
            var breakdown: List<BodyData> = ArrayList()

            // Loop through the start and end of each day, and construct a new breakdown object!
            for (startOfDay in startInstant until endInstant step ONE_DAY) {
                // These are declared inside the loop so every day starts null. They are only
                // assigned when the body composition read was non-null, which lets the BodyData
                // fields below be null rather than empty.
                var skeletalMuscleMassSamplesOfConcern: List<BoneMassSampleS>? = null
                var weightSamplesOfConcern: List<WeightSampleS>? = null
                var heightSamplesOfConcern: List<HeightSampleS>? = null
                var bmrSamplesOfConcern: List<BMRSampleS>? = null
                var bodyFatSamplesOfConcern: List<BodyFatSampleS>? = null
                var leanBodySamplesOfConcern: List<LeanBodySampleS>? = null

                // The UTC day start is shifted back by timeZone and converted to milliseconds.
                // With startOfDay 86400 and timeZone 3600, this gives (86400 − 3600) × 1000 =
                // 82,800,000.
                val adjustedStartOfDay = (startOfDay - timeZone) * 1000
                // The end is the next UTC day start shifted by the same amount, so each window
                // spans ONE_DAY seconds. Both filter ranges below include both ends, so a sample
                // stamped exactly on a boundary lands in two neighbouring days.
                val adjustedEndOfDay = (startOfDay + (ONE_DAY - timeZone)) * 1000

                // Every day scans the whole interval's lists again, so the work grows with days ×
                // samples.
                val heartRateSamplesOfConcern =
                    heartRateData.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
                val spo2SamplesOfConcern =
                    spo2Data.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
                val bodyTemperatureSamplesOfConcern =
                    bodyTemperatureData.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
                val bloodGlucoseSamplesOfConcern =
                    bloodGlucoseData.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
                val bloodPressureSamplesOfConcern =
                    bloodPressureData.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
                // This shadows the interval-wide list with just this day's records; null stays
                // null, so the distinction survives into the branches below.
                val bodyCompositionData = bodyCompositionData?.filter { it.startTime.toEpochMilli() in adjustedStartOfDay..adjustedEndOfDay }

                // Each filter keeps the records where that one field is present, so a record
                // holding both weight and height appears in both lists.
                val skeletalMuscleMassData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.SKELETAL_MUSCLE_MASS) != null }
                val weightData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.WEIGHT) != null }
                val heightData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.HEIGHT) != null }
                val bmrData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.BASAL_METABOLIC_RATE) != null }
                val bodyFatData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.BODY_FAT) != null }
                val leanMassData = bodyCompositionData?.filter { it.getValue(DataType.BodyCompositionType.MUSCLE_MASS) != null }

                // The check is false only when the whole body composition read returned null. A
                // day with no matching records still gets an empty list here, not null.
                if (skeletalMuscleMassData != null) {
                    skeletalMuscleMassSamplesOfConcern = skeletalMuscleMassData.map {
                        BoneMassSampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.SKELETAL_MUSCLE_MASS)?.toDouble()
                        )
                    }
                }

                if (leanMassData != null) {
                    // Lean body samples take their value from the MUSCLE_MASS field.
                    leanBodySamplesOfConcern = leanMassData.map {
                        LeanBodySampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.MUSCLE_MASS)?.toDouble()
                        )
                    }
                }

                if (weightData != null) {
                    weightSamplesOfConcern = weightData.map {
                        WeightSampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.WEIGHT)?.toDouble()
                        )
                    }
                }

                if (heightData != null) {
                    heightSamplesOfConcern = heightData.map {
                        HeightSampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.HEIGHT)?.toDouble()
                        )
                    }
                }

                if (bmrData != null) {
                    bmrSamplesOfConcern = bmrData.map {
                        BMRSampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.BASAL_METABOLIC_RATE)?.toDouble()
                        )
                    }
                }

                if (bodyFatData != null) {
                    bodyFatSamplesOfConcern = bodyFatData.map {
                        BodyFatSampleS(
                            it.startTime.toEpochMilli(),
                            it.getValue(DataType.BodyCompositionType.BODY_FAT)?.toDouble()
                        )
                    }
                }

                // The BodyData start and end are the timezone-shifted millisecond window, not the
                // UTC day bounds used by the loop.
                breakdown += BodyData(
                    startTime = adjustedStartOfDay,
                    endTime = adjustedEndOfDay,
                    height_data = heightSamplesOfConcern,
                    weight_data = weightSamplesOfConcern,
                    fat_percentage = bodyFatSamplesOfConcern,
                    hr_data = heartRateSamplesOfConcern,
                    bmr_data = bmrSamplesOfConcern,
                    spo2_data = spo2SamplesOfConcern,
                    blood_glucose_data = bloodGlucoseSamplesOfConcern,
                    blood_pressure_data = bloodPressureSamplesOfConcern,
                    body_temperature = bodyTemperatureSamplesOfConcern,
                    bone_mass = skeletalMuscleMassSamplesOfConcern,
                    lean_mass = leanBodySamplesOfConcern
                )
            }

            // The callback runs once, inside the coroutine on the manager's scope. If endTime's
            // UTC day is before startTime's, the loop never runs and it receives an empty list.
            completion(breakdown)
        }
}
