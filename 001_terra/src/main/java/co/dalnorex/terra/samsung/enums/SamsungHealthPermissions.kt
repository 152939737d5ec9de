/*
 * Groups Samsung Health permissions by category, and each enum constant holds a fixed set of
 * Permission objects built once when the enum class is initialised. Every entry pairs one
 * SampleDataTypes or IntervalDataTypes type with access type 0, so the constants differ only in
 * which data types they list. Several types recur across constants: heart rate, HRV RMSSD, oxygen
 * saturation, energy burned, distance and steps. Callers take permissions_ from one or more
 * constants. Since these are ordinary Kotlin sets, a test such as containsAll against another set
 * depends on how Permission defines equality.
 */
package co.dalnorex.terra.samsung.enums

import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.permission.Permission

/**
 * permissions_ is the only state a constant carries. This type exposes it as a read-only Set, so
 * adding or removing a data type for a category means editing that constant's setOf list here.
 */
enum class SamsungHealthPermissions(val permissions_: Set<Permission>) {

    /**
     * BODY lists eleven body-measurement entries. All of them come from SampleDataTypes and none
     * from IntervalDataTypes, so this category asks for nothing counted over time ranges, such as
     * steps or sessions.
     */
    BODY(
        setOf<Permission>(
            Permission.builder().setDataType(SampleDataTypes.BASAL_METABOLIC_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.BLOOD_PRESSURE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.BLOOD_GLUCOSE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HRV_RMSSD).setAccessType(0)
                .build(),
            Permission.builder().setDataType(SampleDataTypes.BODY_TEMPERATURE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.BODY_FAT)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.LEAN_BODY_MASS)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.WEIGHT).setAccessType(0)
                .build(),
            Permission.builder().setDataType(SampleDataTypes.HEIGHT).setAccessType(0)
                .build(),
            Permission.builder().setDataType(SampleDataTypes.OXYGEN_SATURATION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.BONE_MASS)
                .setAccessType(0).build())
    ),
    /**
     * DAILY mixes point samples (heart rate, oxygen saturation, HRV RMSSD, basal metabolic rate)
     * with IntervalDataTypes totals such as steps, distance, floors climbed, elevation gained,
     * active time and energy burned. It also covers swimming strokes.
     */
    DAILY(
        setOf<Permission>(
            Permission.builder().setDataType(SampleDataTypes.BASAL_METABOLIC_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HEART_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HEART_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.OXYGEN_SATURATION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HRV_RMSSD).setAccessType(0)
                .build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVE_ENERGY_BURNED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVE_TIME)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.DISTANCE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.FLOORS_CLIMBED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ELEVATION_GAINED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.STEPS)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.TOTAL_ENERGY_BURNED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.SWIMMING_STROKES)
                .setAccessType(0).build())
    ),
    /**
     * ACTIVITY is the largest set, with eighteen entries. On top of the interval totals it shares
     * with DAILY, it adds ACTIVITY_SESSION and ACTIVITY_LAP plus the sample streams POWER,
     * CYCLING_PEDALING_CADENCE, LOCATION, SPEED and PACE. It leaves out basal metabolic rate,
     * which DAILY includes.
     */
    ACTIVITY(
        setOf<Permission>(
            Permission.builder().setDataType(SampleDataTypes.HEART_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HRV_RMSSD).setAccessType(0)
                .build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVITY_SESSION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVE_ENERGY_BURNED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVE_TIME)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ACTIVITY_LAP)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.DISTANCE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.FLOORS_CLIMBED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.ELEVATION_GAINED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.STEPS)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.TOTAL_ENERGY_BURNED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.SWIMMING_STROKES)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.POWER)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.CYCLING_PEDALING_CADENCE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.LOCATION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.SPEED)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.PACE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.OXYGEN_SATURATION)
                .setAccessType(0).build())
    ),
    /**
     * SLEEP pairs the SLEEP_SESSION and SLEEP_STAGE interval types with heart rate, HRV RMSSD,
     * oxygen saturation and respiratory rate samples. RESPIRATORY_RATE appears in no other
     * constant.
     */
    SLEEP(
        setOf<Permission>(
            Permission.builder().setDataType(SampleDataTypes.HEART_RATE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.HRV_RMSSD).setAccessType(0)
                .build(),
            Permission.builder().setDataType(IntervalDataTypes.SLEEP_SESSION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.SLEEP_STAGE)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.OXYGEN_SATURATION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(SampleDataTypes.RESPIRATORY_RATE)
                .setAccessType(0).build())
    ),
    /**
     * NUTRITION holds only the nutrition and hydration interval types and shares no data type with
     * the other constants. The semicolon after it ends the constant list, so any new category has
     * to be added before it.
     */
    NUTRITION(
        setOf<Permission>(
            Permission.builder().setDataType(IntervalDataTypes.NUTRITION)
                .setAccessType(0).build(),
            Permission.builder().setDataType(IntervalDataTypes.HYDRATION)
                .setAccessType(0).build())
    );
}
