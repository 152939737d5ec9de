/*
 * Maps each app-level health data category to the read permissions it needs on two platforms:
 * Health Connect permission strings built with HealthPermission.getReadPermission, and Samsung
 * Health PermissionKey values. Both functions are `when` expressions with no else branch, so a new
 * constant will not compile until both mappings cover it. One category may need several platform
 * permissions, several categories may share one, and an empty set means nothing is requested on
 * that platform. Only read access is ever requested.
 */
package co.dalnorex.terra.enums

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType

/**
 * Each constant names a kind of health data; it carries no value of its own, and its platform
 * needs come only from the two mapping functions below.
 */
enum class CustomPermissions {

    WORKOUT_TYPE,
    ACTIVITY_SUMMARY,
    LOCATION,
    CALORIES,
    STEPS,
    HEART_RATE,
    HEART_RATE_VARIABILITY,
    VO2MAX,
    HEIGHT,
    ACTIVE_DURATIONS,
    WEIGHT,
    FLIGHTS_CLIMBED,
    BMI,
    BODY_FAT,
    EXERCISE_DISTANCE,
    GENDER,
    DATE_OF_BIRTH,
    BASAL_ENERGY_BURNED,
    SWIMMING_SUMMARY,
    RESTING_HEART_RATE,
    BLOOD_PRESSURE,
    BLOOD_GLUCOSE,
    BODY_TEMPERATURE,
    MINDFULNESS,
    LEAN_BODY_MASS,
    OXYGEN_SATURATION,
    SLEEP_ANALYSIS,
    RESPIRATORY_RATE,
    NUTRITION_SODIUM,
    NUTRITION_PROTEIN,
    NUTRITION_CARBOHYDRATES,
    NUTRITION_FIBRE,
    NUTRITION_FAT_TOTAL,
    NUTRITION_SUGAR,
    NUTRITION_VITAMIN_C,
    NUTRITION_VITAMIN_A,
    NUTRITION_CALORIES,
    NUTRITION_WATER,
    NUTRITION_CHOLESTEROL;

    /**
     * Returns the Health Connect read-permission strings for this category, one per record class.
     * The set may hold one string, several, or none when no record type is mapped.
     */
    fun correspondingHealthConnectPermissions(): Set<String> {
        return when (this) {
            WORKOUT_TYPE -> setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
            // An activity summary spans sessions, active and total calories, and distance, so four
            // record permissions are requested together.
            ACTIVITY_SUMMARY -> {
                setOf(
                    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                    HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                    HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                    HealthPermission.getReadPermission(DistanceRecord::class),
                )
            }

            // Both active and total calories are requested, so either record type can be read.
            CALORIES -> setOf(
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            )

            STEPS -> setOf(HealthPermission.getReadPermission(StepsRecord::class))
            HEART_RATE -> setOf(HealthPermission.getReadPermission(HeartRateRecord::class))
            HEART_RATE_VARIABILITY -> setOf(
                HealthPermission.getReadPermission(
                    HeartRateVariabilityRmssdRecord::class
                )
            )

            VO2MAX -> setOf(HealthPermission.getReadPermission(Vo2MaxRecord::class))
            HEIGHT -> setOf(HealthPermission.getReadPermission(HeightRecord::class))
            // Active durations reuse the exercise session permission, so this and WORKOUT_TYPE
            // produce the same string, and merging their sets keeps one copy.
            ACTIVE_DURATIONS -> setOf(
                HealthPermission.getReadPermission(
                    ExerciseSessionRecord::class
                )
            )

            WEIGHT -> setOf(HealthPermission.getReadPermission(WeightRecord::class))
            FLIGHTS_CLIMBED -> setOf(HealthPermission.getReadPermission(FloorsClimbedRecord::class))
            // No BMI record is mapped, so this asks for weight and height, the two inputs of the
            // BMI formula.
            BMI -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class),
                HealthPermission.getReadPermission(HeightRecord::class)
            )

            BODY_FAT -> setOf(HealthPermission.getReadPermission(BodyFatRecord::class))
            EXERCISE_DISTANCE -> setOf(HealthPermission.getReadPermission(DistanceRecord::class))
            BASAL_ENERGY_BURNED -> setOf(
                HealthPermission.getReadPermission(
                    BasalMetabolicRateRecord::class
                )
            )

            // No Health Connect record is mapped for swimming summaries, so nothing is requested
            // there.
            SWIMMING_SUMMARY -> emptySet()
            // Besides resting heart rate records, ordinary heart rate samples are also requested.
            RESTING_HEART_RATE -> setOf(
                HealthPermission.getReadPermission(RestingHeartRateRecord::class),
                HealthPermission.getReadPermission(HeartRateRecord::class)
            )

            BLOOD_PRESSURE -> setOf(HealthPermission.getReadPermission(BloodPressureRecord::class))
            BLOOD_GLUCOSE -> setOf(HealthPermission.getReadPermission(BloodGlucoseRecord::class))
            BODY_TEMPERATURE -> setOf(HealthPermission.getReadPermission(BodyTemperatureRecord::class))
            // Mindfulness maps to exercise sessions, not to a record type of its own.
            MINDFULNESS -> setOf(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
            LEAN_BODY_MASS -> setOf(HealthPermission.getReadPermission(LeanBodyMassRecord::class))
            OXYGEN_SATURATION -> setOf(
                HealthPermission.getReadPermission(
                    OxygenSaturationRecord::class
                )
            )

            // Sleep needs both stage records and session records.
            SLEEP_ANALYSIS -> setOf(
                HealthPermission.getReadPermission(SleepStageRecord::class),
                HealthPermission.getReadPermission(SleepSessionRecord::class)
            )

            RESPIRATORY_RATE -> setOf(HealthPermission.getReadPermission(RespiratoryRateRecord::class))
            // Every nutrient except water is read from the single NutritionRecord type, so all ten
            // of these constants return the same one-element set.
            NUTRITION_SODIUM, NUTRITION_PROTEIN, NUTRITION_CARBOHYDRATES, NUTRITION_FIBRE, NUTRITION_FAT_TOTAL, NUTRITION_SUGAR, NUTRITION_VITAMIN_C, NUTRITION_VITAMIN_A, NUTRITION_CALORIES, NUTRITION_CHOLESTEROL -> setOf(
                HealthPermission.getReadPermission(
                    NutritionRecord::class
                )
            )

            // Water intake is read from hydration records, not from NutritionRecord.
            NUTRITION_WATER -> setOf(HealthPermission.getReadPermission(HydrationRecord::class))
            // Location, gender and date of birth have no Health Connect mapping, so each yields an
            // empty set.
            LOCATION -> emptySet()
            GENDER -> emptySet()
            DATE_OF_BIRTH -> emptySet()
        }
    }

    /**
     * Returns the Samsung Health keys for this category, each pairing a data type name with READ
     * access. An empty set means nothing is requested from Samsung Health.
     */
    fun correspondingSamsungHealthDataPermission(): Set<PermissionKey> {
        return when (this) {
            // Every workout-related category, including calories, distance, swimming and
            // mindfulness, is served by the one exercise data type.
            WORKOUT_TYPE,
            ACTIVITY_SUMMARY,
            CALORIES,
            ACTIVE_DURATIONS,
            EXERCISE_DISTANCE,
            SWIMMING_SUMMARY,
            MINDFULNESS,
            -> {
                setOf(PermissionKey("com.samsung.health.exercise", PermissionType.READ))
            }

            // Steps need both the raw step count type and the daily trend type.
            STEPS ->
                setOf(
                    PermissionKey("com.samsung.health.step_count", PermissionType.READ),
                    PermissionKey("com.samsung.shealth.step_daily_trend", PermissionType.READ)
                )
            // Resting heart rate has no separate Samsung type here and shares the heart rate key.
            HEART_RATE,
            RESTING_HEART_RATE,
            -> setOf(PermissionKey("com.samsung.health.heart_rate", PermissionType.READ))

            HEIGHT ->
                setOf(PermissionKey("com.samsung.health.height", PermissionType.READ))
            WEIGHT -> setOf(PermissionKey("com.samsung.health.weight", PermissionType.READ))
            FLIGHTS_CLIMBED -> setOf(PermissionKey("com.samsung.health.floors_climbed", PermissionType.READ))
            // BMI and body fat both map to height and weight; body fat gets no dedicated type in
            // this mapping.
            BMI,
            BODY_FAT,
            -> {
                setOf(
                    PermissionKey("com.samsung.health.height", PermissionType.READ),
                    PermissionKey("com.samsung.health.weight", PermissionType.READ)
                )
            }

            // Basal energy has no Samsung mapping, so nothing is requested.
            BASAL_ENERGY_BURNED -> emptySet()
            BLOOD_PRESSURE -> setOf(PermissionKey("com.samsung.health.blood_pressure", PermissionType.READ))
            BLOOD_GLUCOSE -> setOf(PermissionKey("com.samsung.health.blood_glucose", PermissionType.READ))
            BODY_TEMPERATURE ->
                setOf(PermissionKey("com.samsung.health.body_temperature", PermissionType.READ))
            // Lean body mass is read through the body_muscle type.
            LEAN_BODY_MASS -> setOf(PermissionKey("com.samsung.health.body_muscle", PermissionType.READ))
            OXYGEN_SATURATION ->
                setOf(PermissionKey("com.samsung.health.oxygen_saturation", PermissionType.READ))
            SLEEP_ANALYSIS -> setOf(
                PermissionKey("com.samsung.health.sleep", PermissionType.READ),
                PermissionKey("com.samsung.health.sleep_stage", PermissionType.READ)
            )
            // Respiratory rate is requested through the sleep type rather than a key of its own.
            RESPIRATORY_RATE -> setOf(PermissionKey("com.samsung.health.sleep", PermissionType.READ))
            // Most nutrients share the general nutrition key; protein, water and cholesterol are
            // handled separately below.
            NUTRITION_SODIUM,
            NUTRITION_CARBOHYDRATES,
            NUTRITION_FIBRE,
            NUTRITION_FAT_TOTAL,
            NUTRITION_SUGAR,
            NUTRITION_VITAMIN_C,
            NUTRITION_VITAMIN_A,
            NUTRITION_CALORIES,
            -> setOf(PermissionKey("com.samsung.health.nutrition", PermissionType.READ))
            // Protein asks for the nutrition type plus a separate total_protein type.
            NUTRITION_PROTEIN ->
                setOf(
                    PermissionKey("com.samsung.health.nutrition", PermissionType.READ),
                    PermissionKey("com.samsung.health.total_protein", PermissionType.READ)
                )
            NUTRITION_WATER -> setOf(PermissionKey("com.samsung.health.water_intake", PermissionType.READ))
            // Cholesterol requests only total_cholesterol, without the general nutrition key.
            NUTRITION_CHOLESTEROL -> setOf(PermissionKey("com.samsung.health.total_cholesterol", PermissionType.READ))
            // Gender and date of birth both come from the user profile type.
            GENDER,
            DATE_OF_BIRTH,
            -> setOf(PermissionKey("com.samsung.health.user_profile", PermissionType.READ))
            // These three have no Samsung mapping, so each yields an empty set.
            VO2MAX,
            HEART_RATE_VARIABILITY,
            LOCATION,
            -> emptySet()
        }
    }
}
