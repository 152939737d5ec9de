/*
 * Holds a user id, reference id and message, each nullable and mutable.
 */
package co.dalnorex.terra.models

data class InitUserModel(var user_id: String? = null, var reference_id: String? = null, var message: String? = null);
