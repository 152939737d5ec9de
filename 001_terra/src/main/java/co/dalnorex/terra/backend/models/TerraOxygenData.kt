/*
 * Holds oxygen readings; the sample sets default to empty, though saturation_samples alone may be
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraOxygenData(
        var avg_saturation_percentage: Double? = null,
        var vo2max_ml_per_min_per_kg: Double? = null,
        var saturation_samples: Set<OxygenSaturationSample>? = emptySet(),
        var vo2_samples: Set<Vo2MaxSample> = emptySet()
)
