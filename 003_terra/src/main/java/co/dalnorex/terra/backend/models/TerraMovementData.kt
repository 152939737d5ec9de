/*
 * Holds optional movement metrics as nullable numbers plus sets of cadence and speed samples;
 * every field is a mutable var with a default, so an instance can be built empty and filled in
 * later.
 */
package co.dalnorex.terra.backend.models

/**
 * Metrics default to null when unreported, while sample sets default to empty yet still accept
 * null, so readers must check for both.
 */
data class TerraMovementData (
    /**
     * Optional, but useful movement data
     */
    var normalized_speed_meters_per_second : Double ?= null,
    var avg_torque_newton_meters            : Double?= null,
    var avg_pace_minutes_per_kilometer      : Double?= null,
    var max_pace_minutes_per_kilometer      : Double?= null,
    var max_speed_meters_per_second         : Double?= null,
    var avg_cadence_rpm                     : Double?= null,
    var max_cadence_rpm                     : Double?= null,
    var avg_velocity_meters_per_second      : Double?= null,
    var max_torque_newton_meters            : Double?= null,
    var avg_speed_meters_per_second         : Double?= null,
    var max_velocity_meters_per_second      : Double?= null,

    /**
     * Cadence samples if available
     */
    var cadence_samples: Set<CadenceSample>? = setOf(),

    /**
     * Speed samples if available
     */
    var speed_samples: Set<SpeedSample>? = setOf()
)
