/*
 * Translates each app-level health data category into the read permissions that two back ends
 * need: Health Connect permission strings and Samsung Health Data SDK Permission objects. Both
 * methods are plain lookups on the receiving constant, hold no state, and can be called in any
 * order. A caller that wants several categories can merge the returned sets, which collapses
 * repeated Health Connect strings, such as the exercise session read that four constants return.
 * Categories with no matching data type on a back end yield an empty set rather than an error.
 */
package co.dalnorex.terra.enums

import android.os.Build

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
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord

import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes

/**
 * Declaration order has no effect on either mapping, because each constant is resolved by name in
 * the when expressions below. A new constant needs a branch in both methods, or it falls to the
 * empty-set default.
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
    POWER,
    SPEED,
    GENDER,
    MENSTRUATION,
    ELECTROCARDIOGRAM,
    INTERBEAT,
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
     * Returns the Health Connect read permission strings built by
     * HealthPermission.getReadPermission for each record class. LOCATION, GENDER,
     * ELECTROCARDIOGRAM, INTERBEAT and DATE_OF_BIRTH have no branch and reach the final else, so
     * they get an empty set. No write permission is produced by any branch.
     */
    fun correspondingHealthConnectPermissions(): Set<String> {
        return when (this) {
            WORKOUT_TYPE -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            )

            // Asks for four reads (sessions, both calorie record kinds and distance), the widest
            // set in this method.
            ACTIVITY_SUMMARY -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class),
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(DistanceRecord::class)
            )

            // Both active and total calorie records are read, so each kind is covered by the
            // returned set.
            CALORIES -> setOf(
                HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
            )

            STEPS -> setOf(
                HealthPermission.getReadPermission(StepsRecord::class)
            )
            SPEED -> setOf(
                HealthPermission.getReadPermission(SpeedRecord::class)
            )

            POWER -> setOf(
                HealthPermission.getReadPermission(PowerRecord::class)
            )

            // The set is built mutable because the second permission depends on the running OS
            // version, and it is returned through the read-only Set type.
            MENSTRUATION -> {
                val permis = mutableSetOf(
                    HealthPermission.getReadPermission(MenstruationFlowRecord::class)
                )
                // UPSIDE_DOWN_CAKE is API level 34. On API 33 the set holds only the flow
                // permission, and on 34 or above it holds two: flow and period.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    permis.add(HealthPermission.getReadPermission(MenstruationPeriodRecord::class))
                }
                permis
            }

            HEART_RATE -> setOf(
                HealthPermission.getReadPermission(HeartRateRecord::class)
            )

            HEART_RATE_VARIABILITY -> setOf(
                HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
            )

            VO2MAX -> setOf(
                HealthPermission.getReadPermission(Vo2MaxRecord::class)
            )

            HEIGHT -> setOf(
                HealthPermission.getReadPermission(HeightRecord::class)
            )

            // Maps to the exercise session read alone, the same set that WORKOUT_TYPE and
            // MINDFULNESS return.
            ACTIVE_DURATIONS -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            )

            WEIGHT -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class)
            )

            FLIGHTS_CLIMBED -> setOf(
                HealthPermission.getReadPermission(FloorsClimbedRecord::class)
            )

            // No BMI record type is used here, so the category requests both the weight and height
            // reads.
            BMI -> setOf(
                HealthPermission.getReadPermission(WeightRecord::class),
                HealthPermission.getReadPermission(HeightRecord::class)
            )

            BODY_FAT -> setOf(
                HealthPermission.getReadPermission(BodyFatRecord::class)
            )

            EXERCISE_DISTANCE -> setOf(
                HealthPermission.getReadPermission(DistanceRecord::class)
            )

            BASAL_ENERGY_BURNED -> setOf(
                HealthPermission.getReadPermission(BasalMetabolicRateRecord::class)
            )

            MINDFULNESS -> setOf(
                HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            )

            // Listed explicitly with an empty set, which gives the same result as an unmapped
            // category.
            SWIMMING_SUMMARY -> setOf()

            // Reads both the dedicated resting record and the general heart rate record.
            RESTING_HEART_RATE -> setOf(
                HealthPermission.getReadPermission(RestingHeartRateRecord::class),
                HealthPermission.getReadPermission(HeartRateRecord::class)
            )

            BLOOD_PRESSURE -> setOf(
                HealthPermission.getReadPermission(BloodPressureRecord::class)
            )

            BLOOD_GLUCOSE -> setOf(
                HealthPermission.getReadPermission(BloodGlucoseRecord::class)
            )

            BODY_TEMPERATURE -> setOf(
                HealthPermission.getReadPermission(BodyTemperatureRecord::class)
            )

            LEAN_BODY_MASS -> setOf(
                HealthPermission.getReadPermission(LeanBodyMassRecord::class)
            )
            OXYGEN_SATURATION -> setOf(
                HealthPermission.getReadPermission(OxygenSaturationRecord::class)
            )
            SLEEP_ANALYSIS -> setOf(
                HealthPermission.getReadPermission(SleepSessionRecord::class)
            )
            RESPIRATORY_RATE -> setOf(
                HealthPermission.getReadPermission(RespiratoryRateRecord::class)
            )
            // All ten nutrient categories share the single NutritionRecord permission, so asking
            // for several of them still yields one distinct string once the sets are merged.
            NUTRITION_SODIUM, NUTRITION_PROTEIN, NUTRITION_CARBOHYDRATES, NUTRITION_FIBRE, NUTRITION_FAT_TOTAL, NUTRITION_SUGAR, NUTRITION_VITAMIN_C, NUTRITION_VITAMIN_A, NUTRITION_CALORIES, NUTRITION_CHOLESTEROL -> setOf(
                HealthPermission.getReadPermission(NutritionRecord::class)
            )
            // Water is the exception among the nutrition constants, because it maps to
            // HydrationRecord instead of NutritionRecord.
            NUTRITION_WATER -> setOf(
                HealthPermission.getReadPermission(HydrationRecord::class)
            )
            else -> setOf()
        }
    }

    /**
     * Returns Samsung Health Data SDK read permissions, each made by Permission.of from a
     * DataTypes entry and AccessType.READ. POWER, SPEED, MENSTRUATION, HEART_RATE_VARIABILITY,
     * VO2MAX, ELECTROCARDIOGRAM, INTERBEAT and BASAL_ENERGY_BURNED have no branch and get an empty
     * set from else. Unlike the Health Connect mapping, LOCATION, GENDER and DATE_OF_BIRTH get
     * permissions here, and SWIMMING_SUMMARY is not empty.
     */
    fun correspondingSamsungHealthDataPermission(): Set<Permission> {
        return when (this) {
            // Workout, activity summary, calories, active durations, exercise distance, swimming
            // summary and mindfulness all resolve to the same pair: activity summary plus exercise
            // reads.
            WORKOUT_TYPE -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            ACTIVITY_SUMMARY -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            CALORIES -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            STEPS -> setOf(
                Permission.of(DataTypes.STEPS, AccessType.READ)
            )

            HEART_RATE -> setOf(
                Permission.of(DataTypes.HEART_RATE, AccessType.READ)
            )

            // Height, weight, BMI, body fat and lean body mass are all read through the single
            // BODY_COMPOSITION data type.
            HEIGHT -> setOf(
                Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ)
            )

            ACTIVE_DURATIONS -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            WEIGHT -> setOf(
                Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ),
            )

            FLIGHTS_CLIMBED -> setOf(
                Permission.of(DataTypes.FLOORS_CLIMBED, AccessType.READ),
            )

            BMI -> setOf(
                Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ),
            )

            BODY_FAT -> setOf(
                Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ),
            )

            EXERCISE_DISTANCE -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            SWIMMING_SUMMARY -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            MINDFULNESS -> setOf(
                Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
                Permission.of(DataTypes.EXERCISE, AccessType.READ)
            )

            // Uses the general HEART_RATE data type, the same permission as HEART_RATE, with no
            // separate resting entry.
            RESTING_HEART_RATE -> setOf(
                Permission.of(DataTypes.HEART_RATE, AccessType.READ),
            )

            BLOOD_GLUCOSE -> setOf(
                Permission.of(DataTypes.BLOOD_GLUCOSE, AccessType.READ),
            )

            BLOOD_PRESSURE -> setOf(
                Permission.of(DataTypes.BLOOD_PRESSURE, AccessType.READ),
            )

            BODY_TEMPERATURE -> setOf(
                Permission.of(DataTypes.BODY_TEMPERATURE, AccessType.READ),
            )

            LEAN_BODY_MASS -> setOf(
                Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ)
            )

            OXYGEN_SATURATION -> setOf(
                Permission.of(DataTypes.BLOOD_OXYGEN, AccessType.READ)
            )

            SLEEP_ANALYSIS -> setOf(
                Permission.of(DataTypes.SLEEP, AccessType.READ)
            )
            // Respiratory rate is mapped to the SLEEP data type, the same permission that
            // SLEEP_ANALYSIS returns.
            RESPIRATORY_RATE -> setOf(
                Permission.of(DataTypes.SLEEP, AccessType.READ)
            )
            // Every nutrient except water shares the NUTRITION data type.
            NUTRITION_SODIUM, NUTRITION_PROTEIN, NUTRITION_CARBOHYDRATES, NUTRITION_FIBRE, NUTRITION_FAT_TOTAL, NUTRITION_SUGAR, NUTRITION_VITAMIN_C, NUTRITION_VITAMIN_A, NUTRITION_CALORIES, NUTRITION_CHOLESTEROL -> setOf(
                Permission.of(DataTypes.NUTRITION, AccessType.READ)
            )
            // Water uses WATER_INTAKE, which matches the HydrationRecord split in the Health
            // Connect mapping.
            NUTRITION_WATER -> setOf(
                Permission.of(DataTypes.WATER_INTAKE, AccessType.READ)
            )
            // Location is read through the exercise location data type and gets an empty set from
            // the Health Connect mapping.
            LOCATION -> setOf(
                Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ)
            )
            // Gender and date of birth both come from the user profile data type, as one shared
            // permission.
            GENDER, DATE_OF_BIRTH -> setOf(
                Permission.of(DataTypes.USER_PROFILE, AccessType.READ)
            )

            else -> setOf()
        }
    }
}
