/*
 * Wraps an immutable set of permission name strings as a value type.
 */
package co.dalnorex.terra.models

data class SetCustomPermissions(val customPermissions: Set<String>)
