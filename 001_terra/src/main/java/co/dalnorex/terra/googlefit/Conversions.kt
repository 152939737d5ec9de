/*
 * Converts Google Fit records (daily summaries, sleep sessions, body readings and activities) into
 * the backend's Terra models, one output object per input record. Each convert function creates a
 * fresh Terra object, fills the nested sections it reaches through !!, and adds the result to a
 * set. The three normalize functions turn raw heart rate, SpO2 and power samples into backend
 * samples, and the daily, sleep and activity converters share them. Millisecond timestamps go
 * through convertMillisecondsToDateTime. Any field read with !! is a precondition: a null there
 * throws NullPointerException and stops the whole batch.
 */
package co.dalnorex.terra.googlefit

import co.dalnorex.terra.convertMillisecondsToDateTime
import co.dalnorex.terra.backend.models.GlucoseDataSample
import co.dalnorex.terra.backend.models.HypnogramSample
import co.dalnorex.terra.backend.models.OxygenSaturationSample
import co.dalnorex.terra.backend.models.PositionSample
import co.dalnorex.terra.backend.models.SPO2Sample
import co.dalnorex.terra.backend.models.TerraActivity
import co.dalnorex.terra.backend.models.TerraBody
import co.dalnorex.terra.backend.models.TerraDaily
import co.dalnorex.terra.backend.models.TerraSleep
import co.dalnorex.terra.googlefit.models.ActivityData
import co.dalnorex.terra.googlefit.models.BodyData
import co.dalnorex.terra.googlefit.models.DailyData
import co.dalnorex.terra.googlefit.models.HRSample
import co.dalnorex.terra.googlefit.models.PowerSample
import co.dalnorex.terra.googlefit.models.SleepData
import co.dalnorex.terra.googlefit.models.Spo2Sample

/**
 * @suppress internal
 */
internal fun normalizeHeartRateData(hr_samples: Set<HRSample>): Set<co.dalnorex.terra.backend.models.HRSample> {
    // Builds a new set of backend samples, one per input sample. The timestamp is required, and !!
    // throws if it is null. A missing bpm stays null. An empty input gives an empty set.
    val hrSamplesNormalized = mutableSetOf<co.dalnorex.terra.backend.models.HRSample>()
    hr_samples.forEach {
        hrSamplesNormalized.add(
            co.dalnorex.terra.backend.models.HRSample(
                timestamp = it.timestampInMilli!!.convertMillisecondsToDateTime(),
                bpm = it.bpm?.toDouble()
            )
        )
    }
    return hrSamplesNormalized
}

/**
 * Both timestamp and percentage are required here, so a sample with no percentage throws instead
 * of being carried over as null.
 */
internal fun normalizeSpo2Data(spo2: Set<Spo2Sample>): Set<SPO2Sample> {
    val spo2SamplesNormalized = mutableSetOf<SPO2Sample>()
    spo2.forEach {
        spo2SamplesNormalized.add(
            SPO2Sample(
                timestamp = it.timestampInMilli!!.convertMillisecondsToDateTime(),
                percentage = it.spo2Percentage!!.toDouble()
            )
        )
    }
    return spo2SamplesNormalized
}

/**
 * Both watt and timestamp are required, and each watt value is widened to Double, so 250 becomes
 * 250.0.
 */
internal fun normalizePowerData(power: Set<PowerSample>): Set<co.dalnorex.terra.backend.models.PowerSample> {
    val powerSampleNormalized = mutableSetOf<co.dalnorex.terra.backend.models.PowerSample>()
    power.forEach {
        powerSampleNormalized.add(
            co.dalnorex.terra.backend.models.PowerSample(
                value = it.watt!!.toDouble(),
                timestamp = it.timestampInMilli!!.convertMillisecondsToDateTime()
            )
        )
    }
    return powerSampleNormalized
}

/**
 * Maps each DailyData to one TerraDaily. The metadata, heart rate, active duration, distance and
 * calories sections of a new TerraDaily are reached through !!, so each must already be non-null.
 */
internal fun convertDailyPayloadToTerraDaily(daily: Set<DailyData>): Set<TerraDaily> {
    val terraDailies = mutableSetOf<TerraDaily>()

    daily.forEach {
        val dailyPayload = TerraDaily()

        // Start and end times are required. Every summary value below is optional and is copied as
        // null when absent.
        dailyPayload.metadata!!.start_time =
            it.startTimeMilli!!.convertMillisecondsToDateTime()
        dailyPayload.metadata!!.end_time =
            it.endTimeMilli!!.convertMillisecondsToDateTime()

        dailyPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(it.hrSamples.toSet())
        dailyPayload.heart_rate_data!!.summary!!.avg_hr = it.avgHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.min_hr = it.minHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.max_hr = it.maxHr?.toDouble()
        dailyPayload.heart_rate_data!!.summary!!.resting_hr = it.restingHr?.toDouble()

        // Only this value is rescaled: milliseconds are divided by 1000 before the Double
        // conversion. A null input leaves activity_seconds null.
        dailyPayload.active_durations_data!!.activity_seconds = it.activityMilliSeconds?.let { millis -> (millis / 1000).toDouble() }

        dailyPayload.distance_data!!.summary!!.distance_meters = it.distanceM?.toDouble()
        dailyPayload.distance_data!!.summary!!.elevation!!.gain_actual_meters = it.elevationGainedM?.toDouble()
        dailyPayload.distance_data!!.summary!!.steps = it.steps?.toDouble()

        dailyPayload.calories_data!!.total_burned_calories = it.totalEnergyBurnt?.toDouble()
        dailyPayload.calories_data!!.BMR_calories = it.bmrCalories?.toDouble()

        terraDailies.add(dailyPayload)
    }

    return terraDailies
}

/**
 * Maps each SleepData to one TerraSleep, deriving stage totals and efficiency from its hypnogram
 * samples.
 */
internal fun convertSleepPayloadToTerraSleep(sleep: Set<SleepData>): Set<TerraSleep> {
    val terraSleeps = mutableSetOf<TerraSleep>()

    sleep.forEach {
        val sleepPayload = TerraSleep()

        // The heart rate list, oxygen list, stage sample list and both session times must all be
        // present. A null list throws rather than being treated as empty.
        sleepPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(it.hrSamples!!.toSet())

        sleepPayload.metadata!!.start_time =
            it.startTimeMilli!!.convertMillisecondsToDateTime()
        sleepPayload.metadata!!.end_time =
            it.endTimeMilli!!.convertMillisecondsToDateTime()

        sleepPayload.respiration_data!!.oxygen_saturation_data!!.samples = normalizeSpo2Data(it.oxygenSat!!.toSet())
        // The oxygen window runs from the first to the last sample in the order oxygenSat
        // iterates. An empty list leaves both ends null.
        sleepPayload.respiration_data!!.oxygen_saturation_data!!.start_time = if (it.oxygenSat!!.isNotEmpty()) it.oxygenSat?.first()?.timestampInMilli!!.convertMillisecondsToDateTime() else null
        sleepPayload.respiration_data!!.oxygen_saturation_data!!.end_time = if (it.oxygenSat!!.isNotEmpty()) it.oxygenSat?.last()?.timestampInMilli!!.convertMillisecondsToDateTime() else null

        // A single pass over the stage samples builds the hypnogram and adds up per-stage
        // durations in milliseconds, along with event counts.
        val sleepSamples = mutableSetOf<HypnogramSample>()

        var wakeDuration: Long = 0
        var remDuration: Long = 0
        var lightDuration: Long = 0
        var deepDuration: Long = 0
        var wakeUpEvents: Long = 0
        var remEvents: Long = 0
        var outOfBedEvents: Long = 0

        // Every sample enters the hypnogram, but only stages 1, 3, 4, 5 and 6 from the table at
        // the end feed the totals; stages 0 and 2 add nothing. Stage 3 counts an out-of-bed event
        // without adding time. End times are read only for the stages that add a duration.
        for (i in it.sleepSamples!!) {
            sleepSamples.add(HypnogramSample(start_date = i.startTimeMilli!!.convertMillisecondsToDateTime(), state = i.sleepStage))
            when (i.sleepStage) {
                1 -> {
                    wakeDuration += i.endTimeMilli!! - i.startTimeMilli!!
                    wakeUpEvents += 1
                }
                6 -> {
                    remDuration += i.endTimeMilli!! - i.startTimeMilli!!
                    remEvents += 1
                }
                4 -> {
                    lightDuration += i.endTimeMilli!! - i.startTimeMilli!!
                }
                5 -> {
                    deepDuration += i.endTimeMilli!! - i.startTimeMilli!!
                }
                3 -> {
                    outOfBedEvents += 1
                }
            }
        }

        sleepPayload.sleep_durations_data!!.hypnogram_samples = sleepSamples

        // Each Long total is divided by 1000 before conversion, so fractions of a second are
        // dropped: 90,500 ms of wake time becomes 90.0 seconds.
        sleepPayload.sleep_durations_data!!.awake!!.duration_awake_state_seconds = (wakeDuration / 1000).toDouble()
        sleepPayload.sleep_durations_data!!.awake!!.num_out_of_bed_events = outOfBedEvents.toDouble()
        sleepPayload.sleep_durations_data!!.awake!!.num_wakeup_events = wakeUpEvents.toDouble()

        // Asleep time adds light, deep and REM before dividing, so it is truncated only once.
        // Generic sleep (stage 2) is not counted in it.
        sleepPayload.sleep_durations_data!!.asleep!!.duration_asleep_state_seconds = ((lightDuration + deepDuration + remDuration) / 1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_light_sleep_state_seconds = (lightDuration / 1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_deep_sleep_state_seconds = (deepDuration / 1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.duration_REM_sleep_state_seconds = (remDuration / 1000).toDouble()
        sleepPayload.sleep_durations_data!!.asleep!!.num_REM_events = remEvents.toDouble()

        // Time in bed is the whole session span, not the sum of the stage samples.
        sleepPayload.sleep_durations_data!!.other!!.duration_in_bed_seconds = ((it.endTimeMilli!! - it.startTimeMilli!!) / 1000).toDouble()

        // Efficiency divides asleep seconds by in-bed seconds, for example 25,200 / 28,800 =
        // 0.875.
        sleepPayload.sleep_durations_data!!.sleep_efficiency = sleepPayload.sleep_durations_data!!.asleep!!.duration_asleep_state_seconds!! / sleepPayload.sleep_durations_data!!.other!!.duration_in_bed_seconds!!

        terraSleeps.add(sleepPayload)
    }

    return terraSleeps
}

/**
 * Maps each BodyData to one TerraBody, carrying over its times, glucose and oxygen samples and
 * average heart rate.
 */
internal fun convertBodyPayloadToTerraBody(body: Set<BodyData>): Set<TerraBody> {
    val terraBodies = mutableSetOf<TerraBody>()

    val measurementsDataMapping = HashMap<Long, Any>()

    body.forEach {
        val bodyPayload = TerraBody()

        bodyPayload.metadata!!.start_time =
            it.startTimeMilli!!.convertMillisecondsToDateTime()
        bodyPayload.metadata!!.end_time =
            it.endTimeMilli!!.convertMillisecondsToDateTime()

        for (i in measurementsDataMapping.keys){
            @Suppress("UNCHECKED_CAST")
            (bodyPayload.measurements_data!!.measurements!!.toMutableSet() as MutableSet<Any>).add(measurementsDataMapping[i]!!)
        }

        // Each sample is added with plus, which returns a new collection that replaces the field
        // on every step. The mmol/L reading is multiplied by 18 to store it as mg/dL, so 5.5 gives
        // 99.0. A null reading stays null.
        it.glucoseSamples!!.forEach {
                sample ->
            bodyPayload.glucose_data!!.blood_glucose_samples = bodyPayload.glucose_data!!.blood_glucose_samples!!.plus(GlucoseDataSample(timestamp = sample.timestampInMilli!!.convertMillisecondsToDateTime(), blood_glucose_mg_per_dL = sample.bloodGlucoseInmmolperL?.toDouble()?.times(18)))
        }

        // Oxygen samples need a timestamp but may lack a percentage. Both the glucose list and the
        // oxygen list must be non-null.
        it.oxygenSat!!.forEach {
                sample ->
            bodyPayload.oxygen_data!!.saturation_samples = bodyPayload.oxygen_data!!.saturation_samples!!.plus(OxygenSaturationSample(percentage = sample.spo2Percentage?.toDouble(), timestamp = sample.timestampInMilli!!.convertMillisecondsToDateTime()))
        }

        // From the record's heart rate values, only the average is copied into the body payload.
        bodyPayload.heart_data!!.heart_rate_data!!.summary!!.avg_hr = it.avgHr?.toDouble()

        terraBodies.add(bodyPayload)
    }

    return terraBodies
}

/**
 * Maps each ActivityData to one TerraActivity, deriving position endpoints, power statistics and
 * average oxygen saturation from its sample lists.
 */
internal fun convertActivityPayloadToTerraActivity(activity: Set<ActivityData>): Set<TerraActivity> {
    val terraActivities = mutableSetOf<TerraActivity>()

    activity.forEach{
        val activityPayload = TerraActivity()

        activityPayload.metadata!!.start_time =
            it.startTimeMilli!!.convertMillisecondsToDateTime()
        activityPayload.metadata!!.end_time =
            it.endTimeMilli!!.convertMillisecondsToDateTime()

        activityPayload.distance_data!!.summary!!.steps = it.steps?.toDouble()

        // Each location adds a position. Timestamp, latitude and longitude are all required, and
        // the coordinates are stored as a two-element list with latitude first.
        it.locationSamples!!.forEach{
                sample ->
            activityPayload.position_data!!.position_samples = activityPayload.position_data!!.position_samples!!.plus(PositionSample(start_date = sample.timestamp!!.convertMillisecondsToDateTime(),lat_lng_deg = listOf(sample.latitude!!.toDouble(),sample.longitude!!.toDouble())))
        }

        // Start and end positions come from the first and last locations in list order. They are
        // left unset when there are no locations.
        if (it.locationSamples!!.isNotEmpty()){
            activityPayload.position_data!!.start_pos_lat_lng_deg =
                listOf(it.locationSamples!!.first().latitude!!.toDouble(), it.locationSamples!!.first().longitude!!.toDouble())
            activityPayload.position_data!!.end_pos_lat_lng_deg =
                listOf(it.locationSamples!!.last().latitude!!.toDouble(), it.locationSamples!!.last().longitude!!.toDouble())
        }

        // Active time is the whole activity span from start to end, in truncated seconds.
        activityPayload.active_durations_data!!.activity_seconds = ((it.endTimeMilli!! - it.startTimeMilli!!) / 1000).toDouble()

        activityPayload.calories_data!!.total_burned_calories = it.activityCaloriesBurned?.toDouble()
        activityPayload.calories_data!!.BMR_calories = it.bmrCalories?.toDouble()

        // When power is null, powerValues is null and both the average and the maximum stay null.
        // Samples 200 and 300 give an average of 250.0 and a maximum of 300.0. An empty list gives
        // an average of NaN and a null maximum, because average() returns NaN with no elements.
        val powerValues = it.power?.map { sample -> sample.watt!! }

        activityPayload.power_data!!.avg_watts = powerValues?.average()
        activityPayload.power_data!!.max_watts = powerValues?.maxByOrNull { sample -> sample }?.toDouble()

        // orEmpty turns a missing power list into an empty sample set here, while the summary
        // fields above stay null.
        activityPayload.power_data!!.power_samples = normalizePowerData(it.power.orEmpty().toSet())

        // Heart rate samples go through the same normalization as in the daily and sleep
        // converters.
        activityPayload.heart_rate_data!!.detailed.hr_samples = normalizeHeartRateData(it.hrSamples.toSet())

        // This running total feeds the average below. Each sample's percentage is required here,
        // even though the stored sample allows null.
        var totalPercentage: Double = 0.0

        if (it.oxygenSat != null) {
            it.oxygenSat!!.forEach { sample ->
                activityPayload.oxygen_data!!.saturation_samples = activityPayload.oxygen_data!!.saturation_samples!!.plus(
                    OxygenSaturationSample(
                        percentage = sample.spo2Percentage?.toDouble(),
                        timestamp = sample.timestampInMilli!!.convertMillisecondsToDateTime()
                    )
                )
                totalPercentage += sample.spo2Percentage!!
            }
        }

        // The mean is the running total over the sample count, for example (97 + 95) / 2 = 96.0.
        // An empty or missing list gives null instead of dividing by zero.
        activityPayload.oxygen_data!!.avg_saturation_percentage = if (it.oxygenSat?.isNotEmpty() == true) totalPercentage / it.oxygenSat?.size!! else null

        // Each activity adds exactly one TerraActivity to the result set.
        terraActivities.add(activityPayload)
    }

    return terraActivities
}

//Sleep stage values:
/*
Awake (unused) = 0;
Awake (during sleep) = 1;
Sleep (generic) = 2;
Out-of-bed = 3;
Light sleep = 4;
Deep sleep = 5;
REM sleep = 6;
 */
