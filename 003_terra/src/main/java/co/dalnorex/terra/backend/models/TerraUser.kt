package co.dalnorex.terra.backend.models

/**
 * The API user a payload belongs to.
 */
data class TerraUser(
    var user_id: String? = null
)
