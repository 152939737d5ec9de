// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): the names of
// the data types and their properties that the library uses.
package com.samsung.android.sdk.healthdata

/**
 * Holds the Samsung Health data type and property names the library reads; unlike the SDK's,
 * HeartRate here has no HEALTH_DATA_TYPE.
 */
class HealthConstants {
    object Exercise {
        const val HEALTH_DATA_TYPE = "com.samsung.health.exercise"
        const val START_TIME = "start_time"
        const val END_TIME = "end_time"
        const val TIME_OFFSET = "time_offset"
        const val EXERCISE_TYPE = "exercise_type"
        const val DURATION = "duration"
        const val CALORIE = "calorie"
        const val DISTANCE = "distance"
        const val COUNT = "count"
        const val COUNT_TYPE = "count_type"
        const val COUNT_TYPE_STRIDE = 30001
        const val MEAN_HEART_RATE = "mean_heart_rate"
        const val MAX_HEART_RATE = "max_heart_rate"
        const val MIN_HEART_RATE = "min_heart_rate"
        const val MEAN_SPEED = "mean_speed"
        const val MAX_SPEED = "max_speed"
        const val ALTITUDE_GAIN = "altitude_gain"
        const val VO2_MAX = "vo2_max"
        const val LIVE_DATA = "live_data"
        const val LOCATION_DATA = "location_data"
        const val ADDITIONAL = "additional"
    }

    object HeartRate {
        const val START_TIME = "start_time"
        const val TIME_OFFSET = "time_offset"
        const val HEART_RATE = "heart_rate"
    }
}
