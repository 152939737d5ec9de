/*
 * Module-internal constants: the API base address, three durations in milliseconds, and string
 * keys for scheduler, timer, permission, changes-token, subscription and last-update entries.
 */
package co.dalnorex.terra

internal const val BASE_URL = "https://api.dalnorex.co/v2"
/**
 * Durations are milliseconds: 8 × 60 × 60 × 1000 = 28800000.
 */
internal const val EIGHT_HOURS = 28800000L
/**
 * 20 × 60 × 1000 = 1200000, and the next is 15 × 60 × 1000 = 900000.
 */
internal const val TWENTY_MINUTES = 1200000L
internal const val FIFTEEN_MINUTES = 900000L
/**
 * TERRA_DEV_ID and DEVID hold different strings, so they are separate keys.
 */
internal const val TERRA_DEV_ID = "co.dalnorex.co.devid"
internal const val TERRA_ENABLE_FSL_SDK = "co.dalnorex.terra.fslsdk"
internal const val TERRA_FSL_SCAN_FROM_BACKGROUND = "co.dalnorex.terra.fslsdkscan"
internal const val SCHEDULER_ON_KEY = "co.dalnorex.scheduler.on"
internal const val BODY_TIMER = "co.dalnorex.body.timer"
internal const val SLEEP_TIMER = "co.dalnorex.sleep.timer"
internal const val DAILY_TIMER = "co.dalnorex.daily.timer"
internal const val NUTRITION_TIMER = "co.dalnorex.nutrition.timer"
internal const val ACTIVITY_TIMER = "co.dalnorex.activity.timer"
internal const val HC_CUSTOM_PERMISSIONS = "co.dalnorex.googlefit.custom.permissions"
internal const val SAMSUNG_SDK_PERMISSIONS = "co.dalnorex.samsung.sdk.custom.permissions"
internal const val HC_CHANGES_TOKEN = "co.dalnorex.terra.health.connect.changes.token"
internal const val LAST_UPDATE = "co.dalnorex.last.update"
internal const val SUBSCRIBED_TYPES = "co.dalnorex.subscribed.types.google.fit"
internal const val LAST_STEPS_UPDATE = "co.dalnorex.last.steps.update"
internal const val LAST_STEPS_VALUE = "co.dalnorex.last.steps.value"
internal const val DEVID = "co.dalnorex.dev.id"
