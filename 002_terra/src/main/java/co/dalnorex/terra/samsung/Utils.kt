/*
 * Shares time constants, and filters that turn unusable Double or Long values into null.
 */
package co.dalnorex.terra.samsung

const val MPS_TO_MIN_PER_KM = 16.666666666667
const val ONE_DAY: Long = 24*3600

fun Double?.sanitize() = this?.takeIf { !it.isInfinite() && !it.isNaN() }
fun Long?.sanitize() = this?.takeIf { it >= 0 }
