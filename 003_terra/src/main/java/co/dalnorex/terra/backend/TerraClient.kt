/*
 * Wraps a remote health-data REST API behind callback-style methods that build an
 * HTTPRequestClient, send it, and hand the parsed response to the caller. The two companion
 * methods need no instance: authenticateUser runs a POST for a Resource and returns an
 * AuthenticateUser, and deauthenticateUser sends a DELETE for a user id without reporting back.
 * Instance getters share the userId, devId and xAPIKey fixed at construction. The Date overloads
 * convert to epoch seconds and call the Long overloads, which all go through getRequest with a
 * data-type string. That string picks both the URL path and the payload class the response is
 * parsed into, and each getter then narrows the result with a safe cast.
 */
package co.dalnorex.terra.backend

import android.util.Log
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraAthleteDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraMenstruationDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * The three constructor values never change, so one instance always queries the same user with the
 * same credentials; every instance request puts userId in the query string and devId and xAPIKey
 * in the headers.
 */
class TerraClient(private val userId: String, private val xAPIKey: String, private val devId: String) {

    companion object {
        const val TAG = "TerraClient"

        /**
         * The user id goes into the query string exactly as passed; no completion is taken, so
         * callers cannot observe whether the DELETE succeeded.
         */
        fun deauthenticateUser(userId: String, devId: String, xAPIKey: String) {
            val urlString = "https://api.dalnorex.co/v2/auth/deauthenticateUser?user_id=$userId"

            val headers = hashMapOf("dev-id" to devId, "x-api-key" to xAPIKey)

            val request = HTTPRequestClient.Builder()
                .setHeaders(headers)
                .method("DELETE")
                .setUrl(urlString)
                .build()

            // The return value of executeRequest is discarded here.
            request.executeRequest()
        }

        fun authenticateUser(
            resource: Resource,
            xAPIKey: String,
            devId: String,
            completion: (AuthenticateUser?) -> Unit
        ) {
            // The request body is empty and only resource.resource is sent, as a query parameter;
            // withInput below tells the client which class to parse the response into.
            val urlString =
                "https://api.dalnorex.co/v2/auth/authenticateUser?resource=${resource.resource}"

            val headers = hashMapOf("dev-id" to devId, "x-api-key" to xAPIKey)

            val request = HTTPRequestClient.Builder()
                .setHeaders(headers)
                .method("POST")
                .setUrl(urlString)
                .withInput(AuthenticateUser::class.java)
                .build()

            request.getResponseFromRequest {
                // The safe cast hands completion a null whenever the client delivers anything
                // other than an AuthenticateUser.
                completion(it as? AuthenticateUser)
            }
        }
    }

    /**
     * Both date defaults are computed again on each call. Start is the current local date's
     * midnight in the device's zone.
     */
    private fun getRequest(
        startDate: Long = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().epochSecond,
        endDate: Long = Instant.now().epochSecond,
        toWebhook: Boolean = true,
        dType: String,
        completion: (Any?) -> Unit
    ) {
        // With userId "u1", dType "sleep", startDate 100 and endDate 200 this yields
        // ".../v2/sleep?user_id=u1&start_date=100&end_date=200"; the bounds are whole epoch
        // seconds.
        var serverURL =
            "https://api.dalnorex.co/v2/$dType?user_id=$userId&start_date=$startDate&end_date=$endDate"

        // The to_webhook parameter is added only when the flag is false, so the default true case
        // sends a URL with no webhook parameter at all.
        if (!toWebhook) {
            serverURL = "$serverURL&to_webhook=false"
        }

        // Only the URL is logged, which includes the user id but not the headers that carry the
        // key.
        Log.d(TAG, serverURL)

        val request = HTTPRequestClient.Builder()
            .method("GET")
            .setUrl(serverURL)
            .setHeaders(hashMapOf("dev-id" to devId, "x-api-key" to xAPIKey))
            .run {
                // dType has to match both the URL path segment above and one of these seven
                // labels; any other string reaches build() without withInput, so the response is
                // not bound to a payload class and the caller's cast will yield null. A new data
                // type therefore needs a branch here and a matching cast in its public getter.
                when (dType) {
                    "activity" -> {
                        withInput(TerraActivityDataPayload::class.java).build()
                    }

                    "athlete" -> {
                        withInput(TerraAthleteDataPayload::class.java).build()
                    }

                    "nutrition" -> {
                        withInput(TerraNutritionDataPayload::class.java).build()
                    }

                    "body" -> {
                        withInput(TerraBodyDataPayload::class.java).build()
                    }

                    "menstruation" -> {
                        withInput(TerraMenstruationDataPayload::class.java).build()
                    }

                    "daily" -> {
                        withInput(TerraDailyDataPayload::class.java).build()
                    }

                    "sleep" -> {
                        withInput(TerraSleepDataPayload::class.java).build()
                    }

                    else -> {
                        build()
                    }
                }
            }

        // The response object passes through untouched; narrowing to a concrete type happens in
        // each public getter.
        request.getResponseFromRequest {
            completion(it)
        }
    }

    /**
     * The cast turns any response other than a TerraAthleteDataPayload into a null for callback.
     */
    fun getAthlete(toWebhook: Boolean = true, callback: (TerraAthleteDataPayload?) -> Unit) {
        // Only the webhook flag is passed, so athlete requests always use the default window from
        // today's local midnight to now.
        getRequest(
            toWebhook = toWebhook,
            dType = "athlete",
            completion = { callback(it as? TerraAthleteDataPayload) })
    }

    // region getActivity
    fun getActivity(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraActivityDataPayload?) -> Unit
    ) {
        // Date already holds an absolute instant, so no zone is applied; toInstant().epochSecond
        // drops the milliseconds, e.g. 1500 ms past the epoch becomes 1 second.
        getActivity(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getActivity(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraActivityDataPayload?) -> Unit
    ) {
        // Neither bound is checked here, so a start later than the end is sent to the server as
        // given.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "activity",
            completion = { callback(it as? TerraActivityDataPayload) })
    }
    // endregion

    // region getBody
    fun getBody(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraBodyDataPayload?) -> Unit
    ) {
        // Converts both Dates to epoch seconds the same way the activity overload does, truncating
        // any sub-second part.
        getBody(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getBody(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraBodyDataPayload?) -> Unit
    ) {
        // The "body" string selects TerraBodyDataPayload in getRequest, which is the type this
        // cast expects.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "body",
            completion = { callback(it as? TerraBodyDataPayload) })
    }
    // endregion

    // region getDaily
    fun getDaily(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraDailyDataPayload?) -> Unit
    ) {
        // Both Date bounds become whole epoch seconds before delegating.
        getDaily(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getDaily(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraDailyDataPayload?) -> Unit
    ) {
        // The callback sees null if the response did not parse into TerraDailyDataPayload.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "daily",
            completion = { callback(it as? TerraDailyDataPayload) })
    }
    // endregion

    // region getSleep
    fun getSleep(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraSleepDataPayload?) -> Unit
    ) {
        // Truncates the Dates to seconds and keeps the caller's webhook flag.
        getSleep(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getSleep(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraSleepDataPayload?) -> Unit
    ) {
        // The "sleep" label must stay in step with the sleep branch in getRequest, or the cast
        // below always yields null.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "sleep",
            completion = { callback(it as? TerraSleepDataPayload) })
    }
    // endregion

    // region getMenstruation
    fun getMenstruation(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraMenstruationDataPayload?) -> Unit
    ) {
        // Delegates with whole-second bounds taken from the Dates.
        getMenstruation(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getMenstruation(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraMenstruationDataPayload?) -> Unit
    ) {
        // The "menstruation" string is used both as the URL path and as the key for choosing the
        // parse class.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "menstruation",
            completion = { callback(it as? TerraMenstruationDataPayload) })
    }
    // endregion

    // region getNutrition
    fun getNutrition(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        callback: (TerraNutritionDataPayload?) -> Unit
    ) {
        // Sub-second precision in the Dates is lost when they become epoch seconds.
        getNutrition(
            startDate = startDate.toInstant().epochSecond,
            endDate = endDate.toInstant().epochSecond,
            toWebhook = toWebhook,
            callback = callback
        )
    }

    fun getNutrition(
        startDate: Long,
        endDate: Long,
        toWebhook: Boolean = true,
        callback: (TerraNutritionDataPayload?) -> Unit
    ) {
        // The callback gets null unless the parsed response is a TerraNutritionDataPayload.
        getRequest(
            startDate = startDate,
            endDate = endDate,
            toWebhook = toWebhook,
            dType = "nutrition",
            completion = { callback(it as? TerraNutritionDataPayload) })
    }
    // endregion
}
