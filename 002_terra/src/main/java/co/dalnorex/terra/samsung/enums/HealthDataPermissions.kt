/*
 * Groups Samsung Health read permissions into named bundles. Each enum constant carries a fixed
 * set of Permission objects, each built from a data type and READ access. Callers pick a constant
 * and pass its permissions set on, as the schedulers do with ALL. Every set asks for read access
 * only; none asks for write access.
 */
package co.dalnorex.terra.samsung.enums

import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataTypes

/**
 * The sets overlap: HEART_RATE is in BODY, ACTIVITY, DAILY, SLEEP and ALL, so joining constants
 * repeats permissions unless the result is merged into a Set.
 */
enum class HealthDataPermissions (val permissions: Set<Permission>) {
    /**
     * ALL is exactly the union of every other constant here, so a data type added to a narrower
     * group must also be added here to keep that true.
     */
    ALL(setOf<Permission>(
        Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
        Permission.of(DataTypes.BLOOD_GLUCOSE, AccessType.READ),
        Permission.of(DataTypes.BLOOD_OXYGEN, AccessType.READ),
        Permission.of(DataTypes.BLOOD_PRESSURE, AccessType.READ),
        Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ),
        Permission.of(DataTypes.STEPS, AccessType.READ),
        Permission.of(DataTypes.BODY_TEMPERATURE, AccessType.READ),
        Permission.of(DataTypes.ENERGY_SCORE, AccessType.READ),
        Permission.of(DataTypes.EXERCISE, AccessType.READ),
        Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ),
        Permission.of(DataTypes.FLOORS_CLIMBED, AccessType.READ),
        Permission.of(DataTypes.HEART_RATE, AccessType.READ),
        Permission.of(DataTypes.NUTRITION, AccessType.READ),
        Permission.of(DataTypes.SKIN_TEMPERATURE, AccessType.READ),
        Permission.of(DataTypes.SLEEP, AccessType.READ),
        Permission.of(DataTypes.USER_PROFILE, AccessType.READ),
        Permission.of(DataTypes.WATER_INTAKE, AccessType.READ))),

    BODY(setOf<Permission>(
        Permission.of(DataTypes.BLOOD_GLUCOSE, AccessType.READ),
        Permission.of(DataTypes.BLOOD_OXYGEN, AccessType.READ),
        Permission.of(DataTypes.BLOOD_PRESSURE, AccessType.READ),
        Permission.of(DataTypes.BODY_COMPOSITION, AccessType.READ),
        Permission.of(DataTypes.BODY_TEMPERATURE, AccessType.READ),
        Permission.of(DataTypes.HEART_RATE, AccessType.READ),
        Permission.of(DataTypes.SKIN_TEMPERATURE, AccessType.READ))),

    ACTIVITY(setOf<Permission>(
        Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
        Permission.of(DataTypes.EXERCISE, AccessType.READ),
        Permission.of(DataTypes.EXERCISE_LOCATION, AccessType.READ),
        Permission.of(DataTypes.FLOORS_CLIMBED, AccessType.READ),
        Permission.of(DataTypes.HEART_RATE, AccessType.READ))),

    /**
     * DAILY is the only narrow group that includes STEPS, and it mixes activity types with
     * BLOOD_OXYGEN and ENERGY_SCORE.
     */
    DAILY(setOf<Permission>(
        Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
        Permission.of(DataTypes.BLOOD_OXYGEN, AccessType.READ),
        Permission.of(DataTypes.ENERGY_SCORE, AccessType.READ),
        Permission.of(DataTypes.EXERCISE, AccessType.READ),
        Permission.of(DataTypes.STEPS, AccessType.READ),
        Permission.of(DataTypes.FLOORS_CLIMBED, AccessType.READ),
        Permission.of(DataTypes.HEART_RATE, AccessType.READ))),

    NUTRITION(setOf<Permission>(
        Permission.of(DataTypes.NUTRITION, AccessType.READ),
        Permission.of(DataTypes.WATER_INTAKE, AccessType.READ))),

    SLEEP(setOf<Permission>(
        Permission.of(DataTypes.BLOOD_OXYGEN, AccessType.READ),
        Permission.of(DataTypes.ENERGY_SCORE, AccessType.READ),
        Permission.of(DataTypes.HEART_RATE, AccessType.READ),
        Permission.of(DataTypes.SKIN_TEMPERATURE, AccessType.READ),
        Permission.of(DataTypes.SLEEP, AccessType.READ))),

    /**
     * Despite its name, NONE is not empty: it still asks for USER_PROFILE read access, a type that
     * no other narrow group covers.
     */
    NONE(setOf<Permission>(
        Permission.of(DataTypes.USER_PROFILE, AccessType.READ)))
}
