package co.dalnorex.terra.backend.models

/**
 * A user's profile as the API returns it; either field may be missing.
 */
data class TerraAthlete(
    var gender: String? = null,
    var birthday: String? = null
)
