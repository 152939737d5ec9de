/*
 * Defines named groups of Samsung Health read permissions: each enum constant carries a fixed set
 * of HealthPermissionManager.PermissionKey values, and each key pairs a Samsung Health data type
 * name with PermissionType.READ. The class holds only data, and nothing here checks or requests
 * permissions. Every constant includes the user_profile read key, so even NONE holds one
 * permission rather than an empty set. ALL lists every data type name that appears in any other
 * constant, which makes it a superset of the rest. A type added to a narrower group should also go
 * into ALL to keep that true.
 */
package co.dalnorex.terra.samsung.enums

import com.samsung.android.sdk.healthdata.HealthPermissionManager

/**
 * permissions is read-only and is built once per constant when the enum class initializes. Every
 * key in every constant uses READ, so no constant holds a write key.
 */
enum class HealthDataTypes(val permissions: Set<HealthPermissionManager.PermissionKey>) {
    /**
     * Sorts its keys under the same headings the narrower constants use: activity, basic body,
     * sleep and nutrition. It is the only constant that mixes exercise data with sleep or
     * nutrition data. Besides DAILY, it is the only one holding step_daily_trend, whose name uses
     * the shealth prefix rather than health.
     */
    ALL(
        setOf(
            // Activity permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ
            ),
            // Basic body permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.height", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.weight", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ
            ),
            // Sleep permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ
            ),
            // Nutrition permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Covers vital-sign and body-measurement types plus heart_rate, height, weight and
     * user_profile. It holds no exercise, step, sleep or nutrition types, so code that needs those
     * must use another constant.
     */
    BODY(
        setOf(
            // Basic body permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.height", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.weight", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Pairs exercise and step_count with heart_rate and user_profile. DAILY differs from it only
     * by adding step_daily_trend, the type the Daily getter queries for its per-day step totals.
     */
    ACTIVITY(
        setOf(
            // Activity permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Contains both types that Daily.getDaily reads: step_daily_trend for the per-day step row and
     * heart_rate for the day's samples. It adds exercise, step_count and user_profile alongside
     * them.
     */
    DAILY(
        setOf(
            // Activity permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            // Daily permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Holds the intake types nutrition, total_protein, water_intake and total_cholesterol, plus
     * user_profile. It has no activity or body-measurement types.
     */
    NUTRITION(
        setOf(
            // Nutrition permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Combines sleep and sleep_stage with heart_rate and oxygen_saturation. Those last two are
     * also in BODY, so the two sets overlap on them.
     */
    SLEEP(
        setOf(
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ
            ),
            // Sleep permission
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ
            ),
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    ),
    /**
     * Despite its name, this set is not empty. It carries only the user_profile read key, the one
     * type present in every constant.
     */
    NONE(
        setOf(
            HealthPermissionManager.PermissionKey(
                "com.samsung.health.user_profile", HealthPermissionManager.PermissionType.READ
            ),
        )
    )
}
