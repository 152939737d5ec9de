/*
 * Groups six mutable Double values, i1 to i6, with value equality and copy.
 */
package co.dalnorex.terra.fsl

data class CalibrationInfo(
    var i1: Double,
    var i2: Double,
    var i3: Double,
    var i4: Double,
    var i5: Double,
    var i6: Double
)
