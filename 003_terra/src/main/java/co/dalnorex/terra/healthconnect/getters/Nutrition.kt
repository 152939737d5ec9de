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

class Nutrition(val healthConnectClient: HealthConnectClient,  val devId: String, val healthConnect: HealthConnect): CoroutineScope {

    /**
     * Parent of every coroutine started by getNutrition. Cancelling it stops them all, and the Job
     * that getNutrition returns cancels just one request.
     */
    private val job = Job()
    val gson = Gson()

    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    /**
     * Reads nutrition and hydration data written by packageName for each day from startDate to
     * endDate. It then serializes the per-day results to JSON. Shown paths always call back with
     * success true and a null error. With toWebhook, the callback gets the payload id instead of
     * the JSON.
     */
    fun getNutrition(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (success: Boolean, payloadAsJson: String, error: TerraError?) -> Unit): Job {
        return launch {
            val dataOrigin = setOf(
                DataOrigin(packageName)
            )
            // Truncation snaps to UTC midnight in epoch seconds. For example, startDate
            // 1_700_000_000_000 ms becomes 1_699_920_000 s. The local offset is applied per day
            // below, not here.
            val startDay = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
            val endDay = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

            // mutableSetOf keeps insertion order, so the serialized array runs in day order.
            val nutritionResults: MutableSet<NutritionData> = mutableSetOf()

            // One NutritionData entry per day (86400 seconds)
            for(day in startDay..endDay step 86400){
                val meals: MutableSet<Meals> = mutableSetOf()

                // timeZone is subtracted as seconds to move the UTC midnight to local midnight.
                // For example, with timeZone 3600 the window is 1_699_916_400 to 1_700_002_800.
                val start = Instant.ofEpochSecond(day).minusSeconds(timeZone.toLong())
                val end = Instant.ofEpochSecond(day + 86400).minusSeconds(timeZone.toLong())
                val timeRange = TimeRangeFilter.between(start, end)
                // Uses the same window and origin filter as the aggregate below, so the listed
                // meals and the daily totals cover the same records.
                val nutritionReadRequest = ReadRecordsRequest(
                    recordType = NutritionRecord::class,
                    timeRangeFilter = timeRange,
                    dataOriginFilter = dataOrigin,
                )

                // Hydration volume is requested in the same aggregate call as the nutrition totals
                // and reported in milliliters. If the result is null, every total in that day's
                // entry is null.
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

                // The flow is collected fully before the day entry is built, so meals holds every
                // record for the window.
                val requestFlow = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, nutritionReadRequest)
                requestFlow.collect{resp ->
                    for (record in resp.records){
                        // Per-record values are stored in grams, except calories, which are in
                        // kilocalories. A field missing on the record stays null, not zero.
                        meals.add(
                            Meals(
                                name = record.name,
                                cholesterol = record.cholesterol?.grams,
                                calories = record.energy?.kilocalories,
                                biotin = record.biotin?.grams,
                                caffeine = record.caffeine?.grams,
                                calcium = record.calcium?.grams,
                                calorieFromSaturatedFat = record.energyFromFat?.kilocalories,
                                chloride = record.chloride?.grams,
                                chromium = record.chromium?.grams,
                                copper = record.copper?.grams,
                                folate = record.folate?.grams,
                                folicAcid = record.folicAcid?.grams,
                                iodine = record.iodine?.grams,
                                iron = record.iron?.grams,
                                magnesium = record.magnesium?.grams,
                                manganese = record.manganese?.grams,
                                molybdenum = record.molybdenum?.grams,
                                monounsaturatedFat = record.monounsaturatedFat?.grams,
                                niacin = record.niacin?.grams,
                                pantothenicAcid = record.pantothenicAcid?.grams,
                                phosphorus = record.phosphorus?.grams,
                                polyunsaturatedFat = record.polyunsaturatedFat?.grams,
                                potassium = record.potassium?.grams,
                                protein = record.protein?.grams,
                                riboflavin = record.riboflavin?.grams,
                                saturatedFat = record.saturatedFat?.grams,
                                selenium = record.selenium?.grams,
                                sodium = record.sodium?.grams,
                                sugar = record.sugar?.grams,
                                thiamin = record.thiamin?.grams,
                                carbohydrate = record.totalCarbohydrate?.grams,
                                fat = record.totalFat?.grams,
                                transFat = record.transFat?.grams,
                                unsaturatedFat = record.unsaturatedFat?.grams,
                                vitaminA = record.vitaminA?.grams,
                                vitaminB12 = record.vitaminB12?.grams,
                                vitaminB6 = record.vitaminB6?.grams,
                                vitaminC = record.vitaminC?.grams,
                                vitaminD = record.vitaminD?.grams,
                                vitaminE = record.vitaminE?.grams,
                                vitaminK = record.vitaminK?.grams,
                                zinc = record.zinc?.grams,
                                mealType = mealTypeConverter(record.mealType)
                            )
                        )
                    }
                }

                // Bounds are in milliseconds and match the query window exactly. For example,
                // (1_699_920_000 - 3600) * 1000 = 1_699_916_400_000.
                nutritionResults.add(
                    NutritionData(
                        (day - timeZone) * 1000,
                        ((day - timeZone) + 86400) * 1000,
                        meals = meals,
                        dietaryFiber = aggregateDataSet?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.grams,
                        cholesterol = aggregateDataSet?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.grams,
                        calories = aggregateDataSet?.get(NutritionRecord.ENERGY_TOTAL)?.kilocalories,
                        biotin = aggregateDataSet?.get(NutritionRecord.BIOTIN_TOTAL)?.grams,
                        caffeine = aggregateDataSet?.get(NutritionRecord.CAFFEINE_TOTAL)?.grams,
                        calcium = aggregateDataSet?.get(NutritionRecord.CALCIUM_TOTAL)?.grams,
                        calorieFromSaturatedFat = aggregateDataSet?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.kilocalories,
                        chloride = aggregateDataSet?.get(NutritionRecord.CHLORIDE_TOTAL)?.grams,
                        chromium = aggregateDataSet?.get(NutritionRecord.CHROMIUM_TOTAL)?.grams,
                        copper = aggregateDataSet?.get(NutritionRecord.COPPER_TOTAL)?.grams,
                        folate = aggregateDataSet?.get(NutritionRecord.FOLATE_TOTAL)?.grams,
                        folicAcid = aggregateDataSet?.get(NutritionRecord.FOLIC_ACID_TOTAL)?.grams,
                        iodine = aggregateDataSet?.get(NutritionRecord.IODINE_TOTAL)?.grams,
                        iron = aggregateDataSet?.get(NutritionRecord.IRON_TOTAL)?.grams,
                        magnesium = aggregateDataSet?.get(NutritionRecord.MAGNESIUM_TOTAL)?.grams,
                        manganese = aggregateDataSet?.get(NutritionRecord.MANGANESE_TOTAL)?.grams,
                        molybdenum = aggregateDataSet?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.grams,
                        monounsaturatedFat = aggregateDataSet?.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.grams,
                        niacin = aggregateDataSet?.get(NutritionRecord.NIACIN_TOTAL)?.grams,
                        pantothenicAcid = aggregateDataSet?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.grams,
                        phosphorous = aggregateDataSet?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.grams,
                        polyunsaturatedFat = aggregateDataSet?.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.grams,
                        potassium = aggregateDataSet?.get(NutritionRecord.POTASSIUM_TOTAL)?.grams,
                        protein = aggregateDataSet?.get(NutritionRecord.PROTEIN_TOTAL)?.grams,
                        riboflavin = aggregateDataSet?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.grams,
                        saturatedFat = aggregateDataSet?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.grams,
                        selenium = aggregateDataSet?.get(NutritionRecord.SELENIUM_TOTAL)?.grams,
                        sodium = aggregateDataSet?.get(NutritionRecord.SODIUM_TOTAL)?.grams,
                        sugar = aggregateDataSet?.get(NutritionRecord.SUGAR_TOTAL)?.grams,
                        thiamin = aggregateDataSet?.get(NutritionRecord.THIAMIN_TOTAL)?.grams,
                        carbohydrate = aggregateDataSet?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.grams,
                        fat = aggregateDataSet?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.grams,
                        transFat = aggregateDataSet?.get(NutritionRecord.TRANS_FAT_TOTAL)?.grams,
                        unsaturatedFat = aggregateDataSet?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.grams,
                        vitaminA = aggregateDataSet?.get(NutritionRecord.VITAMIN_A_TOTAL)?.grams,
                        vitaminB12 = aggregateDataSet?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.grams,
                        vitaminB6 = aggregateDataSet?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.grams,
                        vitaminC = aggregateDataSet?.get(NutritionRecord.VITAMIN_C_TOTAL)?.grams,
                        vitaminD = aggregateDataSet?.get(NutritionRecord.VITAMIN_D_TOTAL)?.grams,
                        vitaminE = aggregateDataSet?.get(NutritionRecord.VITAMIN_E_TOTAL)?.grams,
                        vitaminK = aggregateDataSet?.get(NutritionRecord.VITAMIN_K_TOTAL)?.grams,
                        water = aggregateDataSet?.get(HydrationRecord.VOLUME_TOTAL)?.milliliters,
                        zinc = aggregateDataSet?.get(NutritionRecord.ZINC_TOTAL)?.grams,
                    ))
            }

            // Serialization happens once, after all days have been read, so a failure on any day
            // means no partial payload is produced.
            val dataString = gson.toJson(nutritionResults)
            if(toWebhook){
                // A fresh id for each webhook post. The caller gets only this id to match against
                // the posted payload.
                val payloadId = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(dataString, "nutrition", devId, packageName, payloadId, triggeredByScheduler)
                return@launch callback(true, payloadId, null)
            }
            return@launch callback(true, dataString, null)

        }
    }

    companion object{
        // One pool for every Nutrition, so reading the context starts no new threads.
        private val dispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()

        /**
         * Maps Health Connect meal type codes to lowercase labels. Any code not listed, including
         * future ones, becomes "unknown".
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
