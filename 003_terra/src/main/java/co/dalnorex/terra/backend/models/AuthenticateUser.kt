package co.dalnorex.terra.backend.models

/**
 * The API's answer to a web-API user authentication: the new user's id, or status "error" with no id.
 */
data class AuthenticateUser(
    var status: String? = null,
    var user_id: String? = null
)
