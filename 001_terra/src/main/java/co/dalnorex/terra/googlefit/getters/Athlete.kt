/*
 * Builds an athlete record from the last signed-in Google account, serializes it with Gson into
 * athleteData, then passes it to GoogleFit.postData labelled "athlete".
 */
package co.dalnorex.terra.googlefit.getters

import android.content.Context

import co.dalnorex.terra.googlefit.GoogleFit
import co.dalnorex.terra.googlefit.models.AthleteData

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.gson.Gson

class Athlete(private val devId: String, private val userId: String, private val context: Context) {
    private val gson = Gson()
    var athleteData = ""

    fun getAthleteData() {
        val athlete: AthleteData?

        val acc = GoogleSignIn.getLastSignedInAccount(context)
        // With no signed-in account, acc is null and all five fields stay null. Default Gson
        // settings then leave those fields out of the JSON.
        val name = acc?.displayName
        val fName = acc?.givenName
        val lName = acc?.familyName
        val googleId = acc?.id
        val email = acc?.email

        athlete = AthleteData(name, fName, lName, googleId, email)
        athleteData = gson.toJson(athlete)
        GoogleFit.postData(athleteData, "athlete",userId,devId)
    }

    companion object {
        const val TAG = "AthleteDataGetterGoogleFit"
    }
}
