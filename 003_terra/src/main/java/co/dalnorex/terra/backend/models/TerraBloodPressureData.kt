/*
 * Nullable Set of blood pressure samples, empty by default, where equal duplicates collapse.
 */
package co.dalnorex.terra.backend.models

data class TerraBloodPressureData(
    var blood_pressure_samples: Set<BloodPressureSample>? = setOf()
)
