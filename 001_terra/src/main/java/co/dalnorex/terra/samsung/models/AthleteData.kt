/*
 * Mutable, nullable athlete profile fields, printed by toString below.
 */
package co.dalnorex.terra.samsung.models

data class AthleteData (
    var username: String?,
    var gender: String?,
    var dateOfBirth: String?
    )
{
    /**
     * Null fields print as the text null.
     */
    override fun toString(): String {
        return "AthleteData(username=${username}, gender=${gender}, dateOfBirth=${dateOfBirth})"
    }

}
