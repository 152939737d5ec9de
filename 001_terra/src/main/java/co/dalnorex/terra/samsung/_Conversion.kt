/*
 * Converts Samsung-side health payloads and samples into the backend Terra models. The normalize
 * helpers each map one sample set to a backend sample set, passing the millisecond timestamp
 * through convertMillisecondsToDateTime and copying the value across. The convert functions loop
 * over payload sets and build a fresh Terra object per payload. They fill its nested sections
 * through !! and reuse the helpers for detailed samples. They also derive totals, averages and
 * unit changes the payloads do not carry directly. The functions keep no state between calls, so
 * they can be called in any order.
 */
package co.dalnorex.terra.samsung

import co.dalnorex.terra.backend.models.BloodPressureSample
import co.dalnorex.terra.backend.models.BreathSample
import co.dalnorex.terra.backend.models.CadenceSample
import co.dalnorex.terra.backend.models.ElevationSample
import co.dalnorex.terra.backend.models.GlucoseDataSample
import co.dalnorex.terra.backend.models.HRSample
import co.dalnorex.terra.backend.models.HRVSampleRMSSD
import co.dalnorex.terra.backend.models.HypnogramSample
import co.dalnorex.terra.backend.models.MeasurementDataSample
import co.dalnorex.terra.backend.models.OxygenSaturationSample
import co.dalnorex.terra.backend.models.PositionSample
import co.dalnorex.terra.backend.models.PowerSample
import co.dalnorex.terra.backend.models.SPO2Sample
import co.dalnorex.terra.backend.models.TemperatureSample
import co.dalnorex.terra.backend.models.TerraActivity
import co.dalnorex.terra.backend.models.TerraAthlete
import co.dalnorex.terra.backend.models.TerraBody
import co.dalnorex.terra.backend.models.TerraDaily
import co.dalnorex.terra.backend.models.TerraMacrosData
import co.dalnorex.terra.backend.models.TerraMealsData
import co.dalnorex.terra.backend.models.TerraMicrosData
import co.dalnorex.terra.backend.models.TerraNutrition
import co.dalnorex.terra.backend.models.TerraSleep
import co.dalnorex.terra.samsung.models.ActivityData
import co.dalnorex.terra.samsung.models.AthleteData
import co.dalnorex.terra.samsung.models.BodyData
import co.dalnorex.terra.samsung.models.BreathSampleS
import co.dalnorex.terra.samsung.models.CadenceSampleS
import co.dalnorex.terra.samsung.models.DailyData
import co.dalnorex.terra.samsung.models.ElevationSampleS
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.NutritionData
import co.dalnorex.terra.samsung.models.PowerSampleS
import co.dalnorex.terra.samsung.models.SleepData
import co.dalnorex.terra.samsung.models.Spo2SampleS

/**
 * The result is a mutable LinkedHashSet, so it keeps the input's iteration order. An HRSample
 * equal to one already added is stored only once. The heart rate goes to the backend as a Double,
 * so 72 becomes 72.0.
 */
fun normalizeHeartRateData(hr_samples:Set<HRSampleS>):Set<HRSample>{
    val hrSamplesNormalized = mutableSetOf<HRSample>()
    hr_samples.forEach {
        hrSamplesNormalized.add(
            HRSample(
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli),
                it.hr.toDouble()
            ))
    }
    return hrSamplesNormalized
}

/**
 * Uses the same one-to-one mapping as normalizeHeartRateData, but the HRV value is copied
 * unchanged with no type conversion.
 */
fun normalizeHRVData(hrv_samples:Set<HRVSampleS>): Set<HRVSampleRMSSD> {
    val hrvSamplesNormalized = mutableSetOf<HRVSampleRMSSD>()
    hrv_samples.forEach {
        hrvSamplesNormalized.add(
            HRVSampleRMSSD(
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli),
                it.hrv
            ))
    }
    return hrvSamplesNormalized
}
/**
 * The timestamp is forced with !!, so one sample with a null timestamp throws and aborts the whole
 * caller, not just that sample. spo2Percentage is passed through as it is, even when null.
 */
fun normalizeSpo2Data(spo2:Set<Spo2SampleS>): Set<SPO2Sample> {
    val spo2SamplesNormalized = mutableSetOf<SPO2Sample>()
    spo2.forEach {
        spo2SamplesNormalized.add(
            SPO2Sample(
               co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli!!),
                it.spo2Percentage
            )
        )
    }
    return spo2SamplesNormalized
}
/**
 * BreathSample takes the value first and the timestamp second, which is the reverse of HRSample.
 * Keep the argument order in mind when editing.
 */
fun normalizeBreathData(breathSamples:Set<BreathSampleS>): Set<BreathSample> {
    val breathSamplesNormalized = mutableSetOf<BreathSample>()
    breathSamples.forEach {
        breathSamplesNormalized.add(
            BreathSample(
                it.breathPerMin,
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli)
            )
        )
    }
    return breathSamplesNormalized
}
/**
 * The elevation in metres is copied unchanged, with the converted timestamp second.
 */
fun normalizeElevationData(elevationSamples:Set<ElevationSampleS>): Set<ElevationSample> {
    val elevationSampleNormalized = mutableSetOf<ElevationSample>()
    elevationSamples.forEach {
        elevationSampleNormalized.add(
            ElevationSample(
                it.elevationM,
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli),
            )
        )
    }
    return elevationSampleNormalized
}

/**
 * As with SpO2, the timestamp is forced with !!, so a null timestamp throws. The cadence value
 * itself may stay null.
 */
fun normalizeCadenceData(cad: Set<CadenceSampleS>): Set<CadenceSample> {
    val cadenceSampleNormalized = mutableSetOf<CadenceSample>()
    cad.forEach {
        cadenceSampleNormalized.add(
            CadenceSample(
                it.cadence,
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli!!)
            )
        )
    }
    return cadenceSampleNormalized
}

/**
 * Watts are copied as they are. A null timestamp throws at the !!.
 */
fun normalizePowerData(power: Set<PowerSampleS>): Set<PowerSample> {
    val powerSampleNormalized = mutableSetOf<PowerSample>()
    power.forEach {
        powerSampleNormalized.add(
            PowerSample(
                it.watt,
                co.dalnorex.terra.convertMillisecondsToDateTime(it.timestampInMilli!!)
            )
        )
    }
    return powerSampleNormalized
}
/**
 * Each DailyData gives one TerraDaily. The many !! accesses depend on TerraDaily() already
 * building its metadata, heart rate, distance, calories and active-duration sections; if any of
 * them is null, a NullPointerException is thrown.
 */
fun convertDailyPayloadToTerraDaily(daily: Set<DailyData>): Set<TerraDaily>{
    val terraDailies = mutableSetOf<TerraDaily>()

    daily.forEach { payload ->
        val dailyPayload = TerraDaily()

        // Populating metadata
        dailyPayload.metadata!!.start_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.startTimeMilli)
        // Start and end times come straight from the payload window, not from the first or last
        // sample.
        dailyPayload.metadata!!.end_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.endTimeMilli)

        // Heart Rate Data
        dailyPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(payload.hr)
        // Summary values are copied from the payload's own aggregates rather than computed from
        // the normalized samples. A null minimum, maximum or average stays null through the ?.
        // chain.
        dailyPayload.heart_rate_data!!.detailed.hrv_samples_rmssd = normalizeHRVData(payload.hrv)
        dailyPayload.heart_rate_data!!.summary!!.avg_hr = payload.avgHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.min_hr = payload.minHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.max_hr = payload.maxHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.avg_hr_variability_rmssd = payload.avgHrv
        // Only the daily converter sets resting_hr. The sleep, body and activity converters leave
        // it as TerraDaily-style defaults.
        dailyPayload.heart_rate_data!!.summary!!.resting_hr = payload.restingHr?.toDouble()

        // Active Durations
        dailyPayload.active_durations_data!!.activity_seconds = payload.activityMilliSeconds?.div(1000)?.toDouble()

        // Distance Data
        dailyPayload.distance_data!!.summary!!.distance_meters = payload.distanceM
        // These chained !! calls also require the nested elevation and swimming objects to exist
        // inside distance_data.summary.
        dailyPayload.distance_data!!.summary!!.elevation!!.gain_actual_meters = payload.elevationGainedM
        dailyPayload.distance_data!!.summary!!.steps = payload.steps?.toDouble()
        dailyPayload.distance_data!!.summary!!.swimming!!.num_strokes = payload.swimStrokes?.toDouble()
        // floorsClimbed is copied without conversion, unlike steps and swimStrokes, which are
        // turned into Double.
        dailyPayload.distance_data!!.summary!!.floors_climbed = payload.floorsClimbed

        // Calories Data
        dailyPayload.calories_data!!.total_burned_calories = payload.totalEnergyBurnt
        dailyPayload.calories_data!!.net_activity_calories = payload.activeEnergyBurnt
        // Total, active and basal energy map to the total, net-activity and BMR calorie fields.
        dailyPayload.calories_data!!.BMR_calories = payload.basalEnergyBurnt

        terraDailies.add(dailyPayload)
    }

    return terraDailies
}
/**
 * Each SleepData gives one TerraSleep. Besides copying samples, it rebuilds the hypnogram and
 * derives stage durations, event counts and efficiency from the raw stage intervals.
 */
fun convertSleepPayloadToTerraSleep(sleep: Set<SleepData>): Set<TerraSleep> {
    val terraSleeps = mutableSetOf<TerraSleep>()
    // This maps stage names to hypnogram levels. A stage string not in the map looks up as null,
    // so its HypnogramSample gets a null level instead of failing.
    val sleepLevelConversion = hashMapOf("light" to 4, "deep" to 5, "rem" to 6, "awake" to 1, "out_of_bed" to 3, "unknown" to 0)

    sleep.forEach { payload ->
        val sleepPayload = TerraSleep()
        // Detailed heart data comes from the shared helpers. The summary fields below are copied
        // from the payload, and no resting heart rate is set.
        sleepPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(payload.hr)
        sleepPayload.heart_rate_data!!.detailed.hrv_samples_rmssd = normalizeHRVData(payload.hrv)

        // Heart Rate Data
        sleepPayload.heart_rate_data!!.summary!!.avg_hr = payload.avgHr?.toDouble()
        sleepPayload.heart_rate_data!!.summary!!.min_hr = payload.minHr?.toDouble()
        sleepPayload.heart_rate_data!!.summary!!.max_hr = payload.maxHr?.toDouble()
        sleepPayload.heart_rate_data!!.summary!!.avg_hr_variability_rmssd = payload.avgHrv

        // Metadata
        sleepPayload.metadata!!.start_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.startTimeInMilli)
        sleepPayload.metadata!!.end_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.endTimeInMilli)

        // Respiration Data
        sleepPayload.respiration_data!!.oxygen_saturation_data!!.samples = normalizeSpo2Data(payload.spo2)
        // SpO2 and breath samples are normalized the same way the daily and activity converters do
        // it.
        sleepPayload.respiration_data!!.breaths_data!!.samples = normalizeBreathData(payload.respiratoryData)

        // The window of each respiration series is its first and last sample in the incoming set's
        // iteration order, which need not be the earliest and latest times. An empty series sets
        // both ends to null. A non-empty SpO2 set with a null timestamp at either end throws at
        // !!.
        sleepPayload.respiration_data!!.oxygen_saturation_data!!.start_time = if (payload.spo2.isNotEmpty()) co.dalnorex.terra.convertMillisecondsToDateTime(payload.spo2.first().timestampInMilli!!) else null
        sleepPayload.respiration_data!!.oxygen_saturation_data!!.end_time = if (payload.spo2.isNotEmpty()) co.dalnorex.terra.convertMillisecondsToDateTime(payload.spo2.last().timestampInMilli!!) else null
        sleepPayload.respiration_data!!.breaths_data!!.start_time = if (payload.respiratoryData.isNotEmpty()) co.dalnorex.terra.convertMillisecondsToDateTime(payload.respiratoryData.first().timestampInMilli) else null
        sleepPayload.respiration_data!!.breaths_data!!.end_time = if (payload.respiratoryData.isNotEmpty()) co.dalnorex.terra.convertMillisecondsToDateTime(payload.respiratoryData.last().timestampInMilli) else null

        // Sleep Durations
        val sleepSamples = mutableSetOf<HypnogramSample>()
        // These accumulators are in milliseconds and are reset for each payload. They are turned
        // into seconds only once all samples are summed.
        var wakeDuration = 0L
        var remDuration = 0L
        var lightDuration = 0L
        var deepDuration = 0L
        var wakeUpEvents = 0L
        var remEvents = 0L
        var outOfBedEvents = 0L

        // Every sample goes into the hypnogram, whatever its stage. Only the stages named in the
        // when below add to durations or counts.
        payload.sleepSamples.forEach { sample ->
            sleepSamples.add(
                HypnogramSample(
                    co.dalnorex.terra.convertMillisecondsToDateTime(sample.startTimestampInMilli),
                    sleepLevelConversion[sample.stage]
                )
            )

            // Light and deep stages only add time. Rem and awake add time and also count one event
            // each. Out_of_bed only counts an event and adds no duration. Unknown or unlisted
            // stages change nothing here.
            when (sample.stage) {
                "light" -> lightDuration += (sample.endTimestampInMilli - sample.startTimestampInMilli)
                "deep" -> deepDuration += (sample.endTimestampInMilli - sample.startTimestampInMilli)
                "rem" -> {
                    remDuration += (sample.endTimestampInMilli - sample.startTimestampInMilli)
                    ++remEvents
                }
                "awake" -> {
                    wakeDuration += (sample.endTimestampInMilli - sample.startTimestampInMilli)
                    ++wakeUpEvents
                }
                "out_of_bed" -> ++outOfBedEvents
            }
        }

        // The hypnogram set keeps the order in which the samples were added, and that follows the
        // incoming sleepSamples set.
        sleepPayload.sleep_durations_data!!.hypnogram_samples = sleepSamples
        // This is Long integer division, so milliseconds are cut down to whole seconds: 59_999 ms
        // of awake time gives 59.0.
        sleepPayload.sleep_durations_data!!.awake!!.duration_awake_state_seconds = wakeDuration.div(1000).toDouble()
        sleepPayload.sleep_durations_data!!.awake!!.num_out_of_bed_events = outOfBedEvents.toDouble()
        sleepPayload.sleep_durations_data!!.awake!!.num_wakeup_events = wakeUpEvents.toDouble()
        // The three stages are summed in milliseconds before one division. With light 1_500 ms and
        // deep 1_500 ms this gives 3.0 seconds asleep, while light and deep on their own each show
        // 1.0, so the parts can add up to less than the total.
        sleepPayload.sleep_durations_data!!.asleep!!.duration_asleep_state_seconds = (deepDuration.plus(lightDuration).plus(remDuration)).div(1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_light_sleep_state_seconds = lightDuration.div(1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_deep_sleep_state_seconds = deepDuration.div(1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_REM_sleep_state_seconds = remDuration.div(1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.num_REM_events = remEvents.toDouble()
        // Time in bed is the whole payload window, not the span of the stage samples. A 22:00 to
        // 06:00 window is 28_800 seconds.
        sleepPayload.sleep_durations_data!!.other!!.duration_in_bed_seconds = payload.endTimeInMilli.minus(payload.startTimeInMilli).div(1000).toDouble()
        // Efficiency is asleep seconds divided by in-bed seconds, using Double division. For
        // example, 21_600 asleep over 28_800 in bed gives 0.75. Both operands are forced non-null,
        // and they are non-null because they were set just above.
        sleepPayload.sleep_durations_data!!.sleep_efficiency = sleepPayload.sleep_durations_data!!.asleep!!.duration_asleep_state_seconds!!.div(sleepPayload.sleep_durations_data!!.other!!.duration_in_bed_seconds!!)

        terraSleeps.add(sleepPayload)
    }

    return terraSleeps
}

/**
 * Each BodyData gives one TerraBody. Measurement samples of different kinds are merged by
 * timestamp, and blood pressure, glucose, temperature, SpO2 and heart data are appended or
 * summarised separately.
 */
fun convertBodyPayloadToTerraBody(body: Set<BodyData>): Set<TerraBody> {
    val terraBodies = mutableSetOf<TerraBody>()
    // This map is shared by all payloads in the call but cleared at the start of each one. It
    // groups measurements by millisecond timestamp, so a height and a weight taken at the same
    // instant end up in one MeasurementDataSample.
    val measurementsDataMapping = hashMapOf<Long, MeasurementDataSample>()

    body.forEach { payload ->
        val bodyPayload = TerraBody()
        // Clearing is needed; without it, one payload's measurements would carry into the next
        // TerraBody.
        measurementsDataMapping.clear()

        // Metadata
        bodyPayload.metadata!!.start_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.startTimeInMilli)
        // Every list below is forced with !!, so a payload missing any one of them throws before
        // its TerraBody is added.
        bodyPayload.metadata!!.end_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.endTimeInMilli)

        // Measurements Data
        payload.heightInM!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // The lookup above uses the nullable timestamp. A null timestamp therefore never
                // matches, falls to the else branch, and throws at the !! there. Height is given
                // in metres and stored in centimetres, so 1.8 becomes 180.0.
                measurementsDataMapping[sample.timestampInMilli!!]!!.height_cm = sample.height?.times(100)
            } else {
                // Creating a new entry forces height with !!, but updating an existing entry lets
                // a null height through as null.
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(height_cm = sample.height!!.times(100))
            }
        }

        payload.weightInKg!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // Weight is stored unchanged. A null weight is allowed in both branches.
                measurementsDataMapping[sample.timestampInMilli!!]!!.weight_kg = sample.weight
            } else {
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(weight_kg = sample.weight)
            }
        }

        payload.bodyFat!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // Body fat percentage is copied as it is, with no scaling.
                measurementsDataMapping[sample.timestampInMilli!!]!!.fat_percentage = sample.bodyFat
            } else {
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(fat_percentage = sample.bodyFat)
            }
        }

        payload.bmr!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // BMR is copied unchanged into the merged measurement.
                measurementsDataMapping[sample.timestampInMilli!!]!!.BMR = sample.bmr
            } else {
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(BMR = sample.bmr)
            }
        }

        payload.boneMass!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // Bone mass is multiplied by 1000 into the gram field, so 2.5 becomes 2500.0. As
                // with height, only the create branch forces the value with !!.
                measurementsDataMapping[sample.timestampInMilli!!]!!.bone_mass_g = sample.boneMass?.times(1000)
            } else {
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(bone_mass_g = sample.boneMass!!.times(1000))
            }
        }

        payload.leanBodyMass!!.forEach { sample ->
            if (measurementsDataMapping[sample.timestampInMilli] != null) {
                // Lean body mass gets the same ×1000 scaling and the same split null handling as
                // bone mass.
                measurementsDataMapping[sample.timestampInMilli!!]!!.lean_mass_g = sample.leanBodyMass?.times(1000)
            } else {
                measurementsDataMapping[sample.timestampInMilli!!] = MeasurementDataSample(lean_mass_g = sample.leanBodyMass!!.times(1000))
            }
        }

        // Merged measurements are appended in HashMap key order, which is not guaranteed to be in
        // time order. Each timestamp adds exactly one entry.
        measurementsDataMapping.keys.forEach { item ->
            bodyPayload.measurements_data!!.measurements = bodyPayload.measurements_data!!.measurements!!.plus(measurementsDataMapping[item]!!)
        }

        // Blood Pressure Data
        payload.bloodPressure!!.forEach { sample ->
            bodyPayload.blood_pressure_data!!.blood_pressure_samples = bodyPayload.blood_pressure_data!!.blood_pressure_samples!!.plus(
                BloodPressureSample(
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!),
                    diastolic_bp = sample.diastolic,
                    systolic_bp = sample.systolic
                )
            )
        }

        // Glucose Data
        payload.bloodGlucose!!.forEach { sample ->
            bodyPayload.glucose_data!!.blood_glucose_samples = bodyPayload.glucose_data!!.blood_glucose_samples!!.plus(
                GlucoseDataSample(
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!),
                    blood_glucose_mg_per_dL = sample.bloodGlucodeLevel
                )
            )
        }

        // Temperature Data
        payload.bodyTemperature!!.forEach { sample ->
            bodyPayload.temperature_data!!.body_temperature_celsius = bodyPayload.temperature_data!!.body_temperature_celsius!!.plus(
                TemperatureSample(
                    temperature_celsius = sample.temperature,
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!)
                )
            )
        }

        // SpO2 Data
        payload.spo2.forEach { sample ->
            bodyPayload.oxygen_data!!.saturation_samples = bodyPayload.oxygen_data!!.saturation_samples!!.plus(
                OxygenSaturationSample(
                    saturation_percentage = sample.spo2Percentage,
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!)
                )
            )
        }

        // HR and HRV Data
        val hrValues = payload.hr!!.map { it.hr }
        // Unlike the daily and sleep converters, the body summary is computed from the raw samples
        // rather than copied from payload fields.
        val hrvValues = payload.hrv!!.map { it.hrv }

        bodyPayload.heart_data!!.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(payload.hr!!)
        bodyPayload.heart_data!!.heart_rate_data!!.detailed.hrv_samples_rmssd = normalizeHRVData(payload.hrv!!)
        // average() on an empty list gives NaN. The min and max use the OrNull forms and give null
        // instead. For hr values 60, 70 and 80 the results are 70.0, 60.0 and 80.0.
        bodyPayload.heart_data!!.heart_rate_data!!.summary!!.avg_hr = hrValues.average()
        bodyPayload.heart_data!!.heart_rate_data!!.summary!!.min_hr = hrValues.minOrNull()?.toDouble()
        bodyPayload.heart_data!!.heart_rate_data!!.summary!!.max_hr = hrValues.maxOrNull()?.toDouble()
        // The HRV average gets NaN in the same way when there are no HRV samples.
        bodyPayload.heart_data!!.heart_rate_data!!.summary!!.avg_hr_variability_rmssd = hrvValues.average()

        // Each body payload adds one TerraBody, even when all its sample lists are empty.
        terraBodies.add(bodyPayload)
    }

    return terraBodies
}

/**
 * Each ActivityData gives one TerraActivity. The activity type becomes the metadata name, location
 * points become position samples, and cadence, power and SpO2 averages are computed from their
 * sample lists.
 */
fun convertActivityPayloadToTerraActivity(activity: Set<ActivityData>): Set<TerraActivity> {
    val terraActivities = mutableSetOf<TerraActivity>()

    activity.forEach { payload ->
        val activityPayload = TerraActivity()

        // Metadata
        activityPayload.metadata!!.start_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.startTimeMilli)
        activityPayload.metadata!!.end_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.endTimeMilli)
        // The activity type string is copied as it is, with no mapping.
        activityPayload.metadata!!.name = payload.activityType

        // Distance Data
        activityPayload.distance_data!!.summary!!.distance_meters = payload.distanceM
        activityPayload.distance_data!!.summary!!.steps = payload.steps?.toDouble()
        activityPayload.distance_data!!.summary!!.floors_climbed = payload.floorsClimbed
        activityPayload.distance_data!!.summary!!.swimming!!.num_strokes = payload.swimStrokes?.toDouble()
        activityPayload.distance_data!!.summary!!.elevation!!.gain_actual_meters = payload.elevationGainedM
        // Detailed elevation samples come from the shared helper, while the elevation gain summary
        // above comes straight from the payload.
        activityPayload.distance_data!!.detailed!!.elevation_samples = normalizeElevationData(payload.elevation)

        // Position Data
        payload.location.forEach { sample ->
            activityPayload.position_data!!.position_samples = activityPayload.position_data!!.position_samples!!.plus(
                PositionSample(
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!),
                    lat_lng_deg = listOf(sample.latitude!!, sample.longitude!!)
                )
            )
        }

        // Start and end positions are the first and last locations in set iteration order. They
        // are only set when there is at least one location, so an activity with no GPS keeps the
        // defaults from TerraActivity().
        if (payload.location.isNotEmpty()) {
            activityPayload.position_data!!.start_pos_lat_lng_deg = listOf(payload.location.first().latitude!!, payload.location.first().longitude!!)
            activityPayload.position_data!!.end_pos_lat_lng_deg = listOf(payload.location.last().latitude!!, payload.location.last().longitude!!)
        }

        // Duration Data
        activityPayload.active_durations_data!!.activity_seconds = payload.activityMilliSeconds?.div(1000)?.toDouble()

        // Movement Data
        val cadenceValues = payload.cadence.map { it.cadence!! }
        // Speed and pace values are passed through without unit conversion.
        activityPayload.movement_data!!.avg_speed_meters_per_second = payload.avgSpeed
        activityPayload.movement_data!!.max_speed_meters_per_second = payload.maxSpeed
        activityPayload.movement_data!!.avg_pace_minutes_per_kilometer = payload.avgPace
        activityPayload.movement_data!!.max_pace_minutes_per_kilometer = payload.maxPace
        // Every cadence value is forced with !!, so one null cadence throws while the list is
        // built above. An empty cadence list gives a NaN average and a null maximum.
        activityPayload.movement_data!!.avg_cadence_rpm = cadenceValues.average()
        activityPayload.movement_data!!.max_cadence_rpm = cadenceValues.maxOrNull()
        activityPayload.movement_data!!.cadence_samples = normalizeCadenceData(payload.cadence)

        // Calories Data
        activityPayload.calories_data!!.total_burned_calories = payload.totalEnergyBurnt
        // The BMR calories here come from the payload's own bmrCalories field.
        activityPayload.calories_data!!.BMR_calories = payload.bmrCalories
        activityPayload.calories_data!!.net_activity_calories = payload.activeEnergyBurnt

        // Power Data
        val powerValues = payload.power.map { it.watt!! }
        // Power follows the cadence pattern: a null watt throws, and an empty list gives a NaN
        // average and a null maximum.
        activityPayload.power_data!!.avg_watts = powerValues.average()
        activityPayload.power_data!!.max_watts = powerValues.maxOrNull()
        activityPayload.power_data!!.power_samples = normalizePowerData(payload.power)

        // Heart Rate Data
        activityPayload.heart_rate_data!!.summary!!.avg_hr = payload.avgHr?.toDouble()
        activityPayload.heart_rate_data!!.summary!!.min_hr = payload.minHr?.toDouble()
        activityPayload.heart_rate_data!!.summary!!.max_hr = payload.maxHr?.toDouble()
        // As in the sleep converter, heart rate summaries are copied from the payload and no
        // resting value is set.
        activityPayload.heart_rate_data!!.summary!!.avg_hr_variability_rmssd = payload.avgHrv
        activityPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(payload.hr)
        activityPayload.heart_rate_data!!.detailed.hrv_samples_rmssd = normalizeHRVData(payload.hrv)

        // Oxygen Data
        var totalPercentage = 0.0
        // Each SpO2 sample is appended and also summed in the same pass, so the average below
        // needs no second loop.
        payload.oxygenSat.forEach { sample ->
            activityPayload.oxygen_data!!.saturation_samples = activityPayload.oxygen_data!!.saturation_samples!!.plus(
                OxygenSaturationSample(
                    saturation_percentage = sample.spo2Percentage,
                    timestamp = co.dalnorex.terra.convertMillisecondsToDateTime(sample.timestampInMilli!!)
                )
            )
            // The percentage is forced with !! only for the sum, after the sample has already been
            // appended.
            totalPercentage += sample.spo2Percentage!!
        }
        // The guard returns null for no samples rather than dividing by zero. For example, 96.0
        // and 98.0 average to 97.0.
        activityPayload.oxygen_data!!.avg_saturation_percentage = if (payload.oxygenSat.isNotEmpty()) (totalPercentage / payload.oxygenSat.size) else null

        terraActivities.add(activityPayload)
    }

    return terraActivities
}

/**
 * Each NutritionData gives one TerraNutrition, with one TerraMealsData per meal plus a day
 * summary. Several fields are scaled by 1000 along the way.
 */
fun convertNutritionPayloadToTerraNutrition(nutrition: Set<NutritionData>): Set<TerraNutrition> {
    val terraNutrition = mutableSetOf<TerraNutrition>()

    nutrition.forEach { payload ->
        val nutritionPayload = TerraNutrition()

        // Metadata
        nutritionPayload.metadata!!.start_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.startTimeMilli)
        // Meals are appended one by one to the list created by TerraNutrition(), which is forced
        // with !!.
        nutritionPayload.metadata!!.end_time = co.dalnorex.terra.convertMillisecondsToDateTime(payload.endTimeMilli)

        // Meals Data
        payload.meals.forEach { meal ->
            nutritionPayload.meals = nutritionPayload.meals!!.plus(
                TerraMealsData(
                    meal_name = meal.name,
                    macros = TerraMacrosData(
                        saturated_fat_g = meal.saturatedFat,
                        carbohydrates_g = meal.totalCarbohydrate,
                        sodium_g = meal.sodium?.times(1000),
                        fiber_g = meal.fiber,
                        sugar_g = meal.sugar,
                        protein_g = meal.protein?.times(1000),
                        calories = meal.calories,
                        fat_g = meal.totalFat
                    ),
                    micros = TerraMicrosData(
                        vitamin_a_IU = meal.vitaminA?.times(1000),
                        vitamin_c_IU = meal.vitaminC?.times(1000),
                    )
                )
            )
        }

        // Summary Data
        nutritionPayload.summary!!.macros = TerraMacrosData(
            saturated_fat_g = payload.saturatedFat,
            carbohydrates_g = payload.totalCarbohydrate,
            sodium_g = payload.sodium?.times(1000),
            fiber_g = payload.fiber,
            sugar_g = payload.sugar,
            protein_g = payload.protein?.times(1000),
            calories = payload.calories,
            fat_g = payload.totalFat
        )

        // The summary takes the payload's own totals rather than summing the meals. Sodium,
        // protein, vitamin A and vitamin C are multiplied by 1000 in the same way as in the meals,
        // and other macros are copied unchanged.
        nutritionPayload.summary!!.micros = TerraMicrosData(
            vitamin_a_IU = payload.vitaminA?.times(1000),
            vitamin_c_IU = payload.vitaminC?.times(1000),
        )

        // Water is scaled by 1000 as well, and a null amount stays null.
        nutritionPayload.summary!!.water = payload.water?.times(1000)

        // One nutrition result is added per payload, even when the meals list is empty.
        terraNutrition.add(nutritionPayload)
    }

    return terraNutrition
}

/**
 * Unlike the other converters, this takes a single athlete, not a set, and copies only gender and
 * date of birth.
 */
fun convertAthletePayloadToTerraAthlete(athlete: AthleteData): TerraAthlete{
    return TerraAthlete(gender = athlete.gender, birthday = athlete.dateOfBirth)
}
