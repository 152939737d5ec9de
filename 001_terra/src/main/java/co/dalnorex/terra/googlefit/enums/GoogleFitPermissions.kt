/*
 * Groups Google Fit data types into four fixed scopes (body, activity, daily and sleep), each
 * constant holding its own DataType array. The arrays are built once, when the enum class is first
 * initialized. Every entry passes through Objects.requireNonNull, so a missing library constant
 * fails at that point with its own name in the message rather than later as a null inside an
 * array. The scopes overlap: heart rate in BPM sits in all four. A type being present in one
 * constant says nothing about whether it is absent from another.
 */
package co.dalnorex.terra.googlefit.enums

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.HealthDataTypes

import java.util.Objects

/**
 * permissions is the array passed to each constant's constructor. Each constant is a single shared
 * instance and Kotlin arrays are mutable, so writing into an element changes that scope for every
 * later reader in the process. A NullPointerException from any requireNonNull below is thrown
 * during class initialization. On the JVM this surfaces as an initialization error on first use of
 * the enum, so touching any constant fails, not just the one holding the null entry.
 */
enum class GoogleFitPermissions(val permissions: Array<DataType>) {
    /**
     * Raw measurement types come first, then AGGREGATE_ summary types. Each summary here matches a
     * raw type earlier in the same array; for example AGGREGATE_BLOOD_PRESSURE_SUMMARY follows
     * TYPE_BLOOD_PRESSURE. Calories, height, body fat, hydration and weight appear only as raw
     * types, with no summary in this constant. Oxygen saturation, body temperature, blood glucose
     * and blood pressure, with their summaries, come from HealthDataTypes rather than DataType.
     */
    BODY(arrayOf(
        Objects.requireNonNull(
            DataType.TYPE_CALORIES_EXPENDED,
            "TYPE_CALORIES_EXPENDED must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_HEIGHT, "TYPE_HEIGHT must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_BODY_FAT_PERCENTAGE,
            "TYPE_BODY_FAT_PERCENTAGE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_HYDRATION, "TYPE_HYDRATION must not be null"),
        Objects.requireNonNull(DataType.TYPE_WEIGHT, "TYPE_WEIGHT must not be null"),
        Objects.requireNonNull(DataType.TYPE_HEART_RATE_BPM, "TYPE_HEART_RATE_BPM must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_BASAL_METABOLIC_RATE, "TYPE_BASAL_METABOLIC_RATE must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.TYPE_OXYGEN_SATURATION,
            "TYPE_OXYGEN_SATURATION must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.TYPE_BODY_TEMPERATURE, "TYPE_BODY_TEMPERATURE must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.TYPE_BLOOD_GLUCOSE, "TYPE_BLOOD_GLUCOSE must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.TYPE_BLOOD_PRESSURE, "TYPE_BLOOD_PRESSURE must not be null"
        ),
        Objects.requireNonNull(
            DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY,
            "AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY must not be null"
        ),
        Objects.requireNonNull(
            DataType.AGGREGATE_HEART_RATE_SUMMARY,
            "AGGREGATE_HEART_RATE_SUMMARY must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY,
            "AGGREGATE_OXYGEN_SATURATION_SUMMARY must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.AGGREGATE_BLOOD_GLUCOSE_SUMMARY,
            "AGGREGATE_BLOOD_GLUCOSE_SUMMARY must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.AGGREGATE_BODY_TEMPERATURE_SUMMARY,
            "AGGREGATE_BODY_TEMPERATURE_SUMMARY must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.AGGREGATE_BLOOD_PRESSURE_SUMMARY,
            "AGGREGATE_BLOOD_PRESSURE_SUMMARY must not be null"
        )
        )),

    /**
     * Raw activity, step, cycling, power, distance, location and speed types come first, then the
     * aggregates. Every aggregate's source type is also listed raw here; for example
     * AGGREGATE_LOCATION_BOUNDING_BOX pairs with TYPE_LOCATION_SAMPLE, and AGGREGATE_POWER_SUMMARY
     * pairs with TYPE_POWER_SAMPLE. Oxygen saturation and its summary are the only entries taken
     * from HealthDataTypes. Unlike BODY, this scope has no weight, height or blood readings.
     */
    ACTIVITY(arrayOf(
        Objects.requireNonNull(
            DataType.TYPE_ACTIVITY_SEGMENT,
            "TYPE_ACTIVITY_SEGMENT must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_BASAL_METABOLIC_RATE, "TYPE_BASAL_METABOLIC_RATE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CALORIES_EXPENDED, "TYPE_CALORIES_EXPENDED must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CADENCE,
            "TYPE_CYCLING_PEDALING_CADENCE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_HEART_POINTS, "TYPE_HEART_POINTS must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            "TYPE_CYCLING_PEDALING_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_MOVE_MINUTES, "TYPE_MOVE_MINUTES must not be null"),
        Objects.requireNonNull(DataType.TYPE_POWER_SAMPLE, "TYPE_POWER_SAMPLE must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_STEP_COUNT_CADENCE,
            "TYPE_STEP_COUNT_CADENCE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_STEP_COUNT_CUMULATIVE,
            "TYPE_STEP_COUNT_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_STEP_COUNT_DELTA, "TYPE_STEP_COUNT_DELTA must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_WORKOUT_EXERCISE, "TYPE_WORKOUT_EXERCISE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_HEART_RATE_BPM, "TYPE_HEART_RATE_BPM must not be null"),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_WHEEL_RPM,
            "TYPE_CYCLING_WHEEL_RPM must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            "TYPE_CYCLING_PEDALING_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(DataType.TYPE_DISTANCE_DELTA, "TYPE_DISTANCE_DELTA must not be null"),
        Objects.requireNonNull(DataType.TYPE_LOCATION_SAMPLE, "TYPE_LOCATION_SAMPLE must not be null"),
        Objects.requireNonNull(DataType.TYPE_SPEED, "TYPE_SPEED must not be null"),
        Objects.requireNonNull(HealthDataTypes.TYPE_OXYGEN_SATURATION, "TYPE_OXYGEN_SATURATION must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_ACTIVITY_SUMMARY, "AGGREGATE_ACTIVITY_SUMMARY must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY, "AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_CALORIES_EXPENDED, "AGGREGATE_CALORIES_EXPENDED must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_HEART_POINTS, "AGGREGATE_HEART_POINTS must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_MOVE_MINUTES, "AGGREGATE_MOVE_MINUTES must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_POWER_SUMMARY, "AGGREGATE_POWER_SUMMARY must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_STEP_COUNT_DELTA, "AGGREGATE_STEP_COUNT_DELTA must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_HEART_RATE_SUMMARY, "AGGREGATE_HEART_RATE_SUMMARY must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_LOCATION_BOUNDING_BOX, "AGGREGATE_LOCATION_BOUNDING_BOX must not be null"),
        Objects.requireNonNull(DataType.AGGREGATE_SPEED_SUMMARY, "AGGREGATE_SPEED_SUMMARY must not be null"),
        Objects.requireNonNull(HealthDataTypes.AGGREGATE_OXYGEN_SATURATION_SUMMARY, "AGGREGATE_OXYGEN_SATURATION_SUMMARY must not be null")
        )),

    /**
     * This scope holds only raw DataType.TYPE_ entries, with nothing from HealthDataTypes and no
     * AGGREGATE_ type. It carries the same raw types as ACTIVITY, in a different order, except for
     * oxygen saturation. Code that needs summary types or oxygen readings has to use another
     * constant.
     */
    DAILY(arrayOf(
        Objects.requireNonNull(
            DataType.TYPE_BASAL_METABOLIC_RATE,
            "TYPE_BASAL_METABOLIC_RATE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CALORIES_EXPENDED,
            "TYPE_CALORIES_EXPENDED must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CADENCE,
            "TYPE_CYCLING_PEDALING_CADENCE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_HEART_POINTS,
            "TYPE_HEART_POINTS must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            "TYPE_CYCLING_PEDALING_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_MOVE_MINUTES,
            "TYPE_MOVE_MINUTES must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_POWER_SAMPLE,
            "TYPE_POWER_SAMPLE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_STEP_COUNT_CADENCE,
            "TYPE_STEP_COUNT_CADENCE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_STEP_COUNT_CUMULATIVE,
            "TYPE_STEP_COUNT_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_WORKOUT_EXERCISE,
            "TYPE_WORKOUT_EXERCISE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_HEART_RATE_BPM,
            "TYPE_HEART_RATE_BPM must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_WHEEL_RPM,
            "TYPE_CYCLING_WHEEL_RPM must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_CYCLING_PEDALING_CUMULATIVE,
            "TYPE_CYCLING_PEDALING_CUMULATIVE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_LOCATION_SAMPLE,
            "TYPE_LOCATION_SAMPLE must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_SPEED,
            "TYPE_SPEED must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_ACTIVITY_SEGMENT,
            "TYPE_ACTIVITY_SEGMENT must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_STEP_COUNT_DELTA,
            "TYPE_STEP_COUNT_DELTA must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_DISTANCE_DELTA,
            "TYPE_DISTANCE_DELTA must not be null"
        ),
        )),

    /**
     * This is the smallest scope: sleep segments plus heart rate, which appears in every constant,
     * and oxygen saturation, which is also in BODY and ACTIVITY. It includes no aggregate type of
     * its own.
     */
    SLEEP(arrayOf(
        Objects.requireNonNull(
            DataType.TYPE_SLEEP_SEGMENT,
            "TYPE_SLEEP_SEGMENT must not be null"
        ),
        Objects.requireNonNull(
            DataType.TYPE_HEART_RATE_BPM,
            "TYPE_HEART_RATE_BPM must not be null"
        ),
        Objects.requireNonNull(
            HealthDataTypes.TYPE_OXYGEN_SATURATION,
            "TYPE_OXYGEN_SATURATION must not be null"
        ),
        )
        )
}
