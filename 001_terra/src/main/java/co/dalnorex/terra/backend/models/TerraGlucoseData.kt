/*
 * Holds glucose readings: a daily average that is null by default, plus two sample sets that
 * default to empty.
 */
package co.dalnorex.terra.backend.models

data class TerraGlucoseData(
    var day_avg_blood_glucose_mg_per_dL: Double? = null,
    var blood_glucose_samples: Set<GlucoseDataSample>? = setOf(),
    var detailed_blood_glucose_samples: Set<GlucoseDataSample>? = setOf(),
)
