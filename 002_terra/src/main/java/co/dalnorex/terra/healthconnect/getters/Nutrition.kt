/*
 * Builds a per-day nutrition summary from Health Connect for one source app and returns it through
 * a callback. getNutrition launches a coroutine on the HealthConnect scope. It widens the
 * requested range to whole local days, using the fixed offset captured in timezone. It then makes
 * two reads over the same window: daily aggregate totals for nutrients and hydration, and the raw
 * NutritionRecord entries, which become Meals. Next it walks the range one day at a time, pairing
 * each day's aggregate bucket with the meals inside it, and serializes the NutritionData list with
 * Gson. Depending on toWebhook, the JSON either goes to postDataToTerra, with a random marker
 * passed to the callback, or is passed to the callback directly.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.Meals
import co.dalnorex.terra.healthconnect.models.NutritionData
import co.dalnorex.terra.timeZone
import com.google.gson.Gson
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the client, the developer id and the HealthConnect instance, which both launches the work
 * and posts results. Each getNutrition call builds its own lists, so between calls only the Gson
 * instance and the captured offset are kept.
 */
internal class Nutrition(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) {
    private val gson = Gson()
    /**
     * Read once when the object is built, so this instance does not see a later change to
     * timeZone. It is used as an offset in seconds, passed to ZoneOffset.ofTotalSeconds and
     * plusSeconds.
     */
    private val timezone = timeZone

    companion object {
        /**
         * Maps the integer meal type of a NutritionRecord to the label stored in Meals. Values 1
         * to 4 give breakfast, lunch, dinner and snack; 0 and any other value, such as 7 or -1,
         * give unknown.
         */
        fun mealTypeConverter(mealType: Int): String {
            return when (mealType) {
                0 -> "unknown"
                1 -> "breakfast"
                2 -> "lunch"
                3 -> "dinner"
                4 -> "snack"
                else -> "unknown"
            }
        }
    }

    /**
     * Returns the launched Job at once while the work runs in the coroutine. The callback is
     * reached only after both reads, the day loop and serialization finish. startDate and endDate
     * are epoch milliseconds, and only their local calendar days matter because both are truncated
     * to whole days. In both branches isSuccess is true and error is null.
     */
    fun getNutrition(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean, callback: (isSuccess: Boolean, payload: String, error: TerraError?) -> Unit
    ): Job {
        return healthConnect.launch {
            var dataOrigin: Set<DataOrigin> = setOf()
            // Filter by the source app, unless it is Health Connect itself
            if (packageName != "com.google.android.apps.healthdata") {
                // This single-origin set goes to both reads, so totals and meals come only from
                // this app.
                dataOrigin = setOf(
                    DataOrigin(
                        packageName
                    )
                )
            }


            // Moved by the offset first, truncation picks the local calendar day of startDate.
            // Going through atOffset and back leaves the instant unchanged, so this is midnight of
            // that day as if it were UTC.
            val startOfTheDay =
                Instant.ofEpochMilli(startDate).plusSeconds(timezone.toLong()).truncatedTo(ChronoUnit.DAYS).atOffset(
                    ZoneOffset.ofTotalSeconds(timezone)
                ).toInstant()

            // Shifting back by the offset turns UTC midnight into the instant of local midnight.
            // Example with timezone = 3600 and startDate = 90,000,000 ms: 90,000 s + 3,600 =
            // 93,600 s, truncated to 86,400, so startTime = 82,800 s, which is 00:00 at UTC+1.
            val startTime = startOfTheDay.minusSeconds(timezone.toLong())
            // Applies the same truncation as startOfTheDay to endDate, giving UTC midnight of
            // endDate's local day.
            val endDay = Instant.ofEpochMilli(endDate).plusSeconds(timezone.toLong()).truncatedTo(ChronoUnit.DAYS).atOffset(
                ZoneOffset.ofTotalSeconds(timezone)
            )
                .toInstant()


            // Adds one day, then removes the offset, so the window ends at the local midnight
            // after endDate's day and that whole day is included. With endDate on the same day as
            // the example above: 86,400 + 86,400 − 3,600 = 169,200 s, exactly one day after
            // startTime.
            val endTime: Instant = endDay.plusSeconds(Daily.ONE_DAY).minusSeconds(timezone.toLong())

            // Filled by the day loop with one entry per local day, in ascending order of start
            // time.
            val nutritionData = mutableListOf<NutritionData>()

            // Holds every meal in the window. It is filled before the day loop, which then splits
            // the meals by timestamp.
            val meals = mutableListOf<Meals>()


            // Both reads share this filter, so aggregate buckets and meals cover exactly the same
            // span.
            val timeFilter = TimeRangeFilter.between(startTime, endTime)

            // Requests daily totals for every nutrient plus hydration volume. The loop below looks
            // up a bucket by its exact start second, so a bucket that starts at any other second
            // is never used.
            val dailyAggregates = HealthConnect.readAggregateDataByDay(
                healthConnectClient,
                aggregateMetrics = setOf(
                    NutritionRecord.BIOTIN_TOTAL,
                    NutritionRecord.CAFFEINE_TOTAL,
                    NutritionRecord.CALCIUM_TOTAL,
                    NutritionRecord.ENERGY_TOTAL,
                    NutritionRecord.CHLORIDE_TOTAL,
                    NutritionRecord.CHOLESTEROL_TOTAL,
                    NutritionRecord.ENERGY_FROM_FAT_TOTAL,
                    NutritionRecord.CHROMIUM_TOTAL,
                    NutritionRecord.COPPER_TOTAL,
                    NutritionRecord.DIETARY_FIBER_TOTAL,
                    NutritionRecord.FOLATE_TOTAL,
                    NutritionRecord.FOLIC_ACID_TOTAL,
                    NutritionRecord.IODINE_TOTAL,
                    NutritionRecord.IRON_TOTAL,
                    NutritionRecord.MAGNESIUM_TOTAL,
                    NutritionRecord.MANGANESE_TOTAL,
                    NutritionRecord.MOLYBDENUM_TOTAL,
                    NutritionRecord.MONOUNSATURATED_FAT_TOTAL,
                    NutritionRecord.NIACIN_TOTAL,
                    NutritionRecord.PANTOTHENIC_ACID_TOTAL,
                    NutritionRecord.PHOSPHORUS_TOTAL,
                    NutritionRecord.POTASSIUM_TOTAL,
                    NutritionRecord.PROTEIN_TOTAL,
                    NutritionRecord.POLYUNSATURATED_FAT_TOTAL,
                    NutritionRecord.RIBOFLAVIN_TOTAL,
                    NutritionRecord.SELENIUM_TOTAL,
                    NutritionRecord.SATURATED_FAT_TOTAL,
                    NutritionRecord.SODIUM_TOTAL,
                    NutritionRecord.SUGAR_TOTAL,
                    NutritionRecord.THIAMIN_TOTAL,
                    NutritionRecord.TOTAL_FAT_TOTAL,
                    NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                    NutritionRecord.UNSATURATED_FAT_TOTAL,
                    NutritionRecord.VITAMIN_A_TOTAL,
                    NutritionRecord.VITAMIN_B12_TOTAL,
                    NutritionRecord.VITAMIN_B6_TOTAL,
                    NutritionRecord.VITAMIN_C_TOTAL,
                    NutritionRecord.VITAMIN_D_TOTAL,
                    NutritionRecord.VITAMIN_E_TOTAL,
                    NutritionRecord.VITAMIN_K_TOTAL,
                    NutritionRecord.ZINC_TOTAL,
                    NutritionRecord.TRANS_FAT_TOTAL,
                    HydrationRecord.VOLUME_TOTAL
                ),
                timeRangeFilter = timeFilter, dataOrigin
            )


            // Only NutritionRecord entries are read as meals. Hydration appears only through the
            // VOLUME_TOTAL aggregate, as the water field.
            val readRecords = HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                NutritionRecord::class,
                timeRange = timeFilter,
                dataOrigin,

                )
            // collect runs to completion before the next statement, so meals holds every page's
            // records before the day loop starts.
            readRecords.collect {
                for (record in it.records) {
                    // Each record becomes one Meals stamped with its start time in milliseconds.
                    // Masses are in grams and energy in kilocalories, and any nutrient the record
                    // lacks stays null rather than becoming zero.
                    meals.add(
                        Meals(record.startTime.toEpochMilli(), record.name, record.dietaryFiber?.inGrams, record.cholesterol?.inGrams, record.energy?.inKilocalories, record.biotin?.inGrams, record.caffeine?.inGrams,
                            record.calcium?.inGrams, record.energyFromFat?.inKilocalories, record.chloride?.inGrams, record.chromium?.inGrams, record.copper?.inGrams, record.folate?.inGrams, record.folicAcid?.inGrams,
                            record.iodine?.inGrams, record.iron?.inGrams, record.magnesium?.inGrams, record.manganese?.inGrams, record.molybdenum?.inGrams, record.monounsaturatedFat?.inGrams, record.niacin?.inGrams,
                            record.pantothenicAcid?.inGrams, record.phosphorus?.inGrams, record.polyunsaturatedFat?.inGrams, record.potassium?.inGrams, record.protein?.inGrams, record.riboflavin?.inGrams,
                            record.saturatedFat?.inGrams, record.selenium?.inGrams, record.sodium?.inGrams, record.sugar?.inGrams, record.thiamin?.inGrams, record.totalCarbohydrate?.inGrams, record.totalFat?.inGrams, record.transFat?.inGrams,
                            record.unsaturatedFat?.inGrams, record.vitaminA?.inGrams, record.vitaminB12?.inGrams, record.vitaminB6?.inGrams, record.vitaminC?.inGrams, record.vitaminD?.inGrams, record.vitaminE?.inGrams,
                            record.vitaminK?.inGrams, record.zinc?.inGrams, mealTypeConverter(record.mealType))
                    )
                }
            }


            // One bucket per 86400 s from local midnight, so the bucket count equals the number of
            // days in the range. dayStart is in epoch seconds.
            for (dayStart in startTime.epochSecond until endTime.epochSecond step Daily.ONE_DAY) {

                // Matches the aggregate bucket that starts exactly at dayStart. With no match, agg
                // is null: every total is null, but the day is still emitted with its meals.
                val agg = dailyAggregates.filter { day ->
                    day.startTime.epochSecond == dayStart
                }.getOrNull(0)?.result


                // Bounds are converted from seconds to milliseconds. The meal filter is half-open
                // [dayStart, dayStart + 86400 s), so each meal lands in exactly one day.
                nutritionData.add(
                    NutritionData(
                        startTimeInMilli = dayStart * 1000,
                        endTimeInMilli = (dayStart + Daily.ONE_DAY) * 1000,
                        meals.filter { it.timestampInMilli >= dayStart * 1000 && it.timestampInMilli < (dayStart + Daily.ONE_DAY) * 1000},
                        dietary_fiber = agg?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                        cholesterol = agg?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                        energy = agg?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                        biotin = agg?.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                        caffeine_consumed = agg?.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                        calcium = agg?.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                        energy_from_fat = agg?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                        chloride = agg?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                        chromium = agg?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                        copper = agg?.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                        folate = agg?.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                        folic_acid = agg?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                        iodide = agg?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                        iron = agg?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                        magnesium = agg?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                        manganese = agg?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                        molybdenum = agg?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                        monounsaturated_fat = agg?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                        niacin = agg?.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                        pantothenic_acid = agg?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams,
                        phosphorus = agg?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                        polyunsaturated_fat = agg?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                        potassium = agg?.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                        protein = agg?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                        riboflavin = agg?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                        saturated_fat = agg?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                        selenium = agg?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                        sodium = agg?.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                        sugar = agg?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                        thiamin = agg?.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                        total_carbohydrate = agg?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                        total_fat = agg?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                        trans_fat = agg?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                        unsaturated_fat = agg?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                        vitamin_a = agg?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                        vitamin_b12 = agg?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                        vitamin_b6 = agg?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                        vitamin_c = agg?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                        vitamin_d = agg?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                        vitamin_e = agg?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                        vitamin_k = agg?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                        water = agg?.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                        zinc = agg?.get(NutritionRecord.ZINC_TOTAL)?.inGrams,
                    )
                )
            }

            // Serializes the whole list in one call; if the day loop ran zero times, the payload
            // is an empty JSON array.
            val data = gson.toJson(nutritionData)
            if (toWebhook) {
                // A fresh random UUID per call tags the upload, and the caller receives it in
                // place of the data.
                val marker = UUID.randomUUID().toString()

                // Sends the JSON with the literal type nutrition, and forwards devId, packageName,
                // the marker and triggeredByScheduler.
                healthConnect.postDataToTerra(
                    data,
                    "nutrition",
                    devId,
                    packageName,
                    marker, triggeredByScheduler
                )


                // The marker is reported after postDataToTerra returns. No result from that call
                // is read, so success here does not depend on it.
                callback(true, marker, null)
            } else {
                // Without the webhook, the caller receives the full JSON string as the payload.
                callback(true, data, null)
            }

        }
    }

}
