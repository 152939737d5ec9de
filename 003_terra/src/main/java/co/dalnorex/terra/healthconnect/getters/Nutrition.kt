/*
 * Reads one source app's Health Connect nutrition and hydration data, one day at a time, and
 * delivers it as JSON. getNutrition launches a coroutine on a shared four-thread pool and walks
 * each UTC day from startDate to endDate. For each day it reads aggregate totals and the
 * individual nutrition records for a window shifted by timeZone. It builds one NutritionData per
 * day, holding the totals plus one Meals entry per record. After the loop it serializes all days
 * with Gson and either posts them through healthConnect.postDataToTerra or passes the JSON
 * straight to the callback.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.Meals
import co.dalnorex.terra.healthconnect.models.NutritionData
import co.dalnorex.terra.timeZone
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Each instance is its own CoroutineScope: launches go through coroutineContext, which pairs this
 * instance's job with the dispatcher shared by every instance.
 */
class Nutrition(val healthConnectClient: HealthConnectClient,  val devId: String, val healthConnect: HealthConnect): CoroutineScope {

    /**
     * Parent of every coroutine launched by getNutrition on this instance, so cancelling it would
     * cancel all of them together.
     */
    private val job = Job()
    val gson = Gson()

    /**
     * The getter is evaluated on every read, but both parts already exist, so each launch reuses
     * the same job and pool.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    /**
     * Returns the launched Job at once, without waiting for the work to finish. The callback later
     * runs on a pool thread, not on the caller's thread. Both return paths below pass success as
     * true and error as null. The second argument is the JSON payload when toWebhook is false, and
     * the generated payload id when it is true.
     */
    fun getNutrition(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (success: Boolean, payloadAsJson: String, error: TerraError?) -> Unit): Job {
        return launch {
            // Both the aggregate read and the record read use this filter, so only data written by
            // packageName is counted.
            val dataOrigin = setOf(
                DataOrigin(packageName)
            )
            // Truncating an Instant to DAYS gives UTC midnight in epoch seconds, and the range
            // below includes both ends. For example, startDate 90000000 ms is 90000 s and
            // truncates to 86400, and endDate 200000000 ms truncates to 172800. The loop then runs
            // for 86400 and 172800, giving two daily entries. If start and end fall on the same
            // UTC day, there is exactly one entry.
            val startDay = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
            val endDay = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

            // Holds one NutritionData per loop iteration, and is serialized only after every day
            // has been read.
            val nutritionResults: MutableSet<NutritionData> = mutableSetOf()

            // One NutritionData entry per day (86400 seconds)
            for(day in startDay..endDay step Daily.ONE_DAY){
                // A new set for each day, so meals are never carried over into the next day's
                // entry.
                val meals: MutableSet<Meals> = mutableSetOf()

                // timeZone is taken as an offset in seconds and subtracted from UTC midnight to
                // set the window. With day 172800 and timeZone 3600, the window runs from 169200 s
                // to 255600 s, a full day shifted by that offset.
                val start = Instant.ofEpochSecond(day).minusSeconds(timeZone.toLong())
                val end = Instant.ofEpochSecond(day + Daily.ONE_DAY).minusSeconds(timeZone.toLong())
                val timeRange = TimeRangeFilter.between(start, end)
                // Reads only NutritionRecord entries. Hydration records are not listed
                // individually, so water appears only in the daily totals taken from the
                // aggregate.
                val nutritionReadRequest = ReadRecordsRequest(
                    recordType = NutritionRecord::class,
                    timeRangeFilter = timeRange,
                    dataOriginFilter = dataOrigin,
                )

                // Requests every total for the same window and source as the record read,
                // including hydration volume. The result may be null and any single metric may be
                // missing, which the safe calls below turn into null fields.
                val aggregateDataSet = HealthConnect.readAggregateData(
                    healthConnectClient,
                    metrics = setOf(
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
                        NutritionRecord.TRANS_FAT_TOTAL,
                        NutritionRecord.UNSATURATED_FAT_TOTAL,
                        NutritionRecord.VITAMIN_A_TOTAL,
                        NutritionRecord.VITAMIN_B12_TOTAL,
                        NutritionRecord.VITAMIN_B6_TOTAL,
                        NutritionRecord.VITAMIN_C_TOTAL,
                        NutritionRecord.VITAMIN_D_TOTAL,
                        NutritionRecord.VITAMIN_E_TOTAL,
                        NutritionRecord.VITAMIN_K_TOTAL,
                        NutritionRecord.ZINC_TOTAL,
                        HydrationRecord.VOLUME_TOTAL
                    ),
                    timeRangeFilter = timeRange,
                    dataOriginFilter = dataOrigin,
                )

                // collect suspends until the flow completes, so meals holds every record from
                // every response before the day's NutritionData is built below.
                val requestFlow = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, nutritionReadRequest)
                requestFlow.collect{resp ->
                    for (record in resp.records){
                        // Each record becomes one Meals entry. Masses are converted to grams and
                        // energies to kilocalories, and a missing value stays null. energyFromFat
                        // goes into calorieFromSaturatedFat, and the integer meal type is turned
                        // into a string.
                        meals.add(
                            Meals(
                                name = record.name,
                                cholesterol = record.cholesterol?.inGrams,
                                calories = record.energy?.inKilocalories,
                                biotin = record.biotin?.inGrams,
                                caffeine = record.caffeine?.inGrams,
                                calcium = record.calcium?.inGrams,
                                calorieFromSaturatedFat = record.energyFromFat?.inKilocalories,
                                chloride = record.chloride?.inGrams,
                                chromium = record.chromium?.inGrams,
                                copper = record.copper?.inGrams,
                                folate = record.folate?.inGrams,
                                folicAcid = record.folicAcid?.inGrams,
                                iodine = record.iodine?.inGrams,
                                iron = record.iron?.inGrams,
                                magnesium = record.magnesium?.inGrams,
                                manganese = record.manganese?.inGrams,
                                molybdenum = record.molybdenum?.inGrams,
                                monounsaturatedFat = record.monounsaturatedFat?.inGrams,
                                niacin = record.niacin?.inGrams,
                                pantothenicAcid = record.pantothenicAcid?.inGrams,
                                phosphorus = record.phosphorus?.inGrams,
                                polyunsaturatedFat = record.polyunsaturatedFat?.inGrams,
                                potassium = record.potassium?.inGrams,
                                protein = record.protein?.inGrams,
                                riboflavin = record.riboflavin?.inGrams,
                                saturatedFat = record.saturatedFat?.inGrams,
                                selenium = record.selenium?.inGrams,
                                sodium = record.sodium?.inGrams,
                                sugar = record.sugar?.inGrams,
                                thiamin = record.thiamin?.inGrams,
                                carbohydrate = record.totalCarbohydrate?.inGrams,
                                fat = record.totalFat?.inGrams,
                                transFat = record.transFat?.inGrams,
                                unsaturatedFat = record.unsaturatedFat?.inGrams,
                                vitaminA = record.vitaminA?.inGrams,
                                vitaminB12 = record.vitaminB12?.inGrams,
                                vitaminB6 = record.vitaminB6?.inGrams,
                                vitaminC = record.vitaminC?.inGrams,
                                vitaminD = record.vitaminD?.inGrams,
                                vitaminE = record.vitaminE?.inGrams,
                                vitaminK = record.vitaminK?.inGrams,
                                zinc = record.zinc?.inGrams,
                                mealType = mealTypeConverter(record.mealType)
                            )
                        )
                    }
                }

                // The start and end times are in milliseconds and match the query window: with day
                // 172800 and timeZone 3600, they are 169200000 and 255600000. The totals use the
                // same metric-to-unit mapping as the per-meal fields, and water is added in
                // millilitres.
                nutritionResults.add(
                    NutritionData(
                        (day - timeZone) * 1000,
                        ((day - timeZone) + Daily.ONE_DAY) * 1000,
                        meals = meals,
                        dietaryFiber = aggregateDataSet?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                        cholesterol = aggregateDataSet?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                        calories = aggregateDataSet?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                        biotin = aggregateDataSet?.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                        caffeine = aggregateDataSet?.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                        calcium = aggregateDataSet?.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                        calorieFromSaturatedFat = aggregateDataSet?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                        chloride = aggregateDataSet?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                        chromium = aggregateDataSet?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                        copper = aggregateDataSet?.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                        folate = aggregateDataSet?.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                        folicAcid = aggregateDataSet?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                        iodine = aggregateDataSet?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                        iron = aggregateDataSet?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                        magnesium = aggregateDataSet?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                        manganese = aggregateDataSet?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                        molybdenum = aggregateDataSet?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                        monounsaturatedFat = aggregateDataSet?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                        niacin = aggregateDataSet?.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                        pantothenicAcid = aggregateDataSet?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams,
                        phosphorous = aggregateDataSet?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                        polyunsaturatedFat = aggregateDataSet?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                        potassium = aggregateDataSet?.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                        protein = aggregateDataSet?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                        riboflavin = aggregateDataSet?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                        saturatedFat = aggregateDataSet?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                        selenium = aggregateDataSet?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                        sodium = aggregateDataSet?.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                        sugar = aggregateDataSet?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                        thiamin = aggregateDataSet?.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                        carbohydrate = aggregateDataSet?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                        fat = aggregateDataSet?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                        transFat = aggregateDataSet?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                        unsaturatedFat = aggregateDataSet?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                        vitaminA = aggregateDataSet?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                        vitaminB12 = aggregateDataSet?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                        vitaminB6 = aggregateDataSet?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                        vitaminC = aggregateDataSet?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                        vitaminD = aggregateDataSet?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                        vitaminE = aggregateDataSet?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                        vitaminK = aggregateDataSet?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                        water = aggregateDataSet?.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                        zinc = aggregateDataSet?.get(NutritionRecord.ZINC_TOTAL)?.inGrams,
                    ))
            }

            // Every day's entry is serialized together in a single JSON string.
            val dataString = gson.toJson(nutritionResults)
            if(toWebhook){
                // A fresh id is made for each webhook delivery and sent with the post. That id,
                // not the data, is what the callback receives.
                val payloadId = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(dataString, "nutrition", devId, packageName, payloadId, triggeredByScheduler)
                // return@launch ends the coroutine after calling back, so the direct-return path
                // below runs only when toWebhook is false.
                return@launch callback(true, payloadId, null)
            }
            return@launch callback(true, dataString, null)

        }
    }

    /**
     * Holds state and helpers shared by every Nutrition instance.
     */
    companion object{
        // One pool for every Nutrition, so reading the context starts no new threads.
        private val dispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()

        /**
         * Maps the Health Connect meal-type constants to lowercase labels. MEAL_TYPE_UNKNOWN and
         * any unmatched integer both become "unknown", so an unexpected value never throws.
         */
        fun mealTypeConverter(mealType : Int) : String{
            return when (mealType) {
                MealType.MEAL_TYPE_BREAKFAST -> "breakfast"
                MealType.MEAL_TYPE_LUNCH -> "lunch"
                MealType.MEAL_TYPE_DINNER -> "dinner"
                MealType.MEAL_TYPE_SNACK -> "snack"
                MealType.MEAL_TYPE_UNKNOWN -> "unknown"
                else -> "unknown"
            }
        }
    }
}
