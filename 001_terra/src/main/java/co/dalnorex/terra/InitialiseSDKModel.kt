/*
 * Gson fills these properties by matching JSON keys to property names.
 */
package co.dalnorex.terra

import co.dalnorex.terra.models.Users

data class InitialiseSDKModel(
    val status:String,
    val users:ArrayList<Users>,
    val scopes:String,
    val webhook_intervals: ArrayList<Int>,
)
