/*
 * Holds a user's optional name parts, id and email, each defaulting to null.
 */
package co.dalnorex.terra.googlefit.models

data class AthleteData(val displayName: String? = null, val givenName: String? = null, val familyName: String? = null, val userId: String? = null, val email: String? = null )
