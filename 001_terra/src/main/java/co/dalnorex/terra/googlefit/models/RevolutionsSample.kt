/*
 * Holds a nullable revolution count over an interval bounded by nullable start and end times.
 */
package co.dalnorex.terra.googlefit.models

data class RevolutionsSample(val revs: Int?,
                             val startTime: Long?,
                             val endTime: Long?)
