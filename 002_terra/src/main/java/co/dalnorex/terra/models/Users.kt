package co.dalnorex.terra.models

/**
 * A user connected through this SDK: the API's user id and the connection's resource name
 * (a Connections.resource value).
 */
data class Users(val user_id: String, val resource: String)
