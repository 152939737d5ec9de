/*
 * Immutable lap record holding duration, interval, stroke count and stroke type.
 */
package co.dalnorex.terra.samsung

data class Lap(val duration: Int, val interval: Int , val stroke_count: Int, val stroke_type: String) {
}
