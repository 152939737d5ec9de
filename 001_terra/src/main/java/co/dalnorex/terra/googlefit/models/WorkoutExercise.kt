/*
 * Read-only record of one exercise entry with a nullable exercise code, reps, resistance type,
 * resistance amount and duration.
 */
package co.dalnorex.terra.googlefit.models

data class WorkoutExercise(val workoutExercise: Int?,val reps: Int?,val resistanceType: Int?,val resistance: Float?,val duration: Int?)
