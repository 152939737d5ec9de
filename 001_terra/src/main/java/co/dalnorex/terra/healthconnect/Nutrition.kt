/*
 * Reads Health Connect nutrition and hydration data one UTC day at a time over a requested range,
 * then sends it as a single JSON array through HealthConnect.postDataToTerra, labelled "nutrition"
 * and tagged with the device id. getNutrition launches a coroutine on the class's own scope. For
 * each day it runs one aggregate request for the daily totals and one record read for the
 * individual meals, then combines both into a NutritionData. Days are collected first, and
 * serialization and the post happen once, after the loop. The caller's callback then reports
 * whether the coroutine finished normally.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.samsung.models.Meals
import co.dalnorex.terra.samsung.models.NutritionData
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so every launch in getNutrition is a child of the job below. The
 * instance healthConnect is used only for the final post, and the permission-checked read goes
 * through HealthConnect's static helper.
 */
class Nutrition(internal val healthConnectClient: HealthConnectClient,internal val devId :String, internal val healthConnect: HealthConnect) : CoroutineScope {
    /**
     * Parent of every getNutrition coroutine. No member here completes or cancels it, so the scope
     * stays usable across repeated calls.
     */
    private val job: CompletableJob = Job()
    /**
     * Built once, so every launch runs on the same single-thread dispatcher under one parent job.
     */
    override val coroutineContext: CoroutineContext =
        job + Executors.newSingleThreadExecutor().asCoroutineDispatcher()


    /**
     * Used only to serialize the finished list of days just before posting.
     */
    internal val gson = Gson()
    /**
     * startDate and endDate are epoch seconds, as read by Instant.ofEpochSecond. The returned Job
     * lets the caller cancel or join the work. The callback is attached to that same job, so
     * cancellation also reaches it, as false.
     */
    fun getNutrition(startDate:Long, endDate:Long, callback: (Boolean) -> Unit):Job{
        return launch{
            // Truncating to ChronoUnit.DAYS on an Instant snaps to UTC midnight, not local
            // midnight. For example, 1,700,000,000 becomes 1,699,920,000.
            val startTime = Instant.ofEpochSecond(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
            // The end is truncated the same way and the range below is inclusive, so the whole day
            // containing endDate is read. If the start's day falls after the end's day, the loop
            // body never runs, and an empty list is still serialized and posted.
            val endTime = Instant.ofEpochSecond(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond
            // Gathers one NutritionData per loop day, each with a different day start time.
            val nutritionDataList = mutableSetOf<NutritionData>()
            // One entry per day between the truncated start and end days
            for (day in startTime .. endTime step Daily.ONE_DAY) {

                // Created fresh for each day, so meals never carry over from one day's entry to
                // the next.
                val mealsSet = mutableSetOf<Meals>()
                val startTimeInstant = Instant.ofEpochSecond(day)
                // The upper bound equals the next loop day's start, so neighbouring days share
                // this boundary instant.
                val endTimeInstant = Instant.ofEpochSecond(day+Daily.ONE_DAY)
                // Reads the raw NutritionRecord entries for the day. These supply only the
                // per-meal breakdown, while the day totals come from the aggregate below.
                val readMeals = ReadRecordsRequest(
                    NutritionRecord::class,
                    TimeRangeFilter.between(
                        startTimeInstant,
                        endTimeInstant
                    )
                )
                // A single request covers every nutrient total plus HydrationRecord.VOLUME_TOTAL
                // over the same one-day window as readMeals. Any metric read later through
                // aggregateResults.get has to be listed here to get a value.
                val netAmountRequest = AggregateRequest(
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
                        HydrationRecord.VOLUME_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day),
                        Instant.ofEpochSecond(day+Daily.ONE_DAY)
                    ))
                // This suspending call is not wrapped in a permission check or a try. If it
                // throws, the whole coroutine ends, later days and the post are skipped, and the
                // callback receives false.
                val aggregateResults  = healthConnectClient.aggregate(netAmountRequest)
                // The helper can return null, for example when it declines to read. In that case
                // mealsSet stays empty for this day, but the aggregate totals are still recorded.
                val response = HealthConnect.readRecordsIfPermissionsIncluded<NutritionRecord>(healthConnectClient,readMeals)
                // Records are turned into meals one by one. The day totals use the aggregate
                // rather than summing these records.
                response?.records?.forEach {
                    // Each record becomes one Meals. Mass values are in grams and energy values in
                    // kilocalories, and a quantity the record lacks stays null. name and mealType
                    // are copied unchanged.
                    mealsSet.add(
                        Meals(
                            record_name = it.name,
                            cholesterol = it.cholesterol?.inGrams,
                            energy = it.energy?.inKilocalories,
                            biotin = it.biotin?.inGrams,
                            caffeine = it.caffeine?.inGrams,
                            calcium = it.calcium?.inGrams,
                            energyFromFat = it.energyFromFat?.inKilocalories,
                            chloride = it.chloride?.inGrams,
                            chromium = it.chromium?.inGrams,
                            copper = it.copper?.inGrams,
                            folate = it.folate?.inGrams,
                            folicAcid = it.folicAcid?.inGrams,
                            iodine = it.iodine?.inGrams,
                            iron = it.iron?.inGrams,
                            magnesium = it.magnesium?.inGrams,
                            manganese = it.manganese?.inGrams,
                            molybdenum = it.molybdenum?.inGrams,
                            monounsaturatedFat = it.monounsaturatedFat?.inGrams,
                            niacin = it.niacin?.inGrams,
                            pantothenicAcid = it.pantothenicAcid?.inGrams,
                            phosphorus = it.phosphorus?.inGrams,
                            potassium = it.potassium?.inGrams,
                            polyunsaturatedFat = it.polyunsaturatedFat?.inGrams,
                            protein = it.protein?.inGrams,
                            riboflavin = it.riboflavin?.inGrams,
                            saturatedFat = it.saturatedFat?.inGrams,
                            selenium = it.selenium?.inGrams,
                            sodium = it.sodium?.inGrams,
                            sugar = it.sugar?.inGrams,
                            thiamin = it.thiamin?.inGrams,
                            totalCarbohydrate = it.totalCarbohydrate?.inGrams,
                            totalFat = it.totalFat?.inGrams,
                            transFat = it.transFat?.inGrams,
                            unsaturatedFat = it.unsaturatedFat?.inGrams,
                            vitaminA = it.vitaminA?.inGrams,
                            vitaminB12 = it.vitaminB12?.inGrams,
                            vitaminB6 = it.vitaminB6?.inGrams,
                            vitaminC = it.vitaminC?.inGrams,
                            vitaminD = it.vitaminD?.inGrams,
                            vitaminE = it.vitaminE?.inGrams,
                            vitaminK = it.vitaminK?.inGrams,
                            zinc = it.zinc?.inGrams,
                            meal_type = it.mealType,
                        )
                    )
                }
                // day is in epoch seconds, and multiplying by 1000 gives milliseconds. For
                // example, 1,699,920,000 becomes 1,699,920,000,000, which fits easily in a Long.
                val start_time = day*1000
                // This is the next day's start in milliseconds, so it matches the following
                // entry's day_start_time.
                val end_time = (day+Daily.ONE_DAY)*1000
                // Totals follow the same unit choices as the meals: grams, kilocalories for the
                // two energy fields, and milliliters for waterML, which comes from hydration data
                // rather than nutrition records. get returns null for a metric with no data that
                // day, so missing nutrients stay null instead of zero.
                val nutritionData = NutritionData(
                    day_start_time = start_time,
                    day_end_time = end_time,
                    biotin = aggregateResults.get(NutritionRecord.BIOTIN_TOTAL)?.inGrams,
                    cholesterol = aggregateResults.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inGrams,
                    energy = aggregateResults.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                    dietaryFiber = aggregateResults.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                    caffeine = aggregateResults.get(NutritionRecord.CAFFEINE_TOTAL)?.inGrams,
                    calcium = aggregateResults.get(NutritionRecord.CALCIUM_TOTAL)?.inGrams,
                    energyFromFat = aggregateResults.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                    chloride = aggregateResults.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                    chromium = aggregateResults.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                    copper = aggregateResults.get(NutritionRecord.COPPER_TOTAL)?.inGrams,
                    folate = aggregateResults.get(NutritionRecord.FOLATE_TOTAL)?.inGrams,
                    folicAcid = aggregateResults.get(NutritionRecord.FOLIC_ACID_TOTAL)?.inGrams,
                    iodine = aggregateResults.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                    iron = aggregateResults.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                    magnesium = aggregateResults.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                    manganese = aggregateResults.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                    molybdenum = aggregateResults.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                    monounsaturatedFat = aggregateResults.get(NutritionRecord.MONOUNSATURATED_FAT_TOTAL)?.inGrams,
                    niacin = aggregateResults.get(NutritionRecord.NIACIN_TOTAL)?.inGrams,
                    pantothenicAcid = aggregateResults.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inGrams,
                    phosphorus = aggregateResults.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                    polyunsaturatedFat = aggregateResults.get(NutritionRecord.POLYUNSATURATED_FAT_TOTAL)?.inGrams,
                    potassium = aggregateResults.get(NutritionRecord.POTASSIUM_TOTAL)?.inGrams,
                    protein = aggregateResults.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                    riboflavin = aggregateResults.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inGrams,
                    saturatedFat = aggregateResults.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                    selenium = aggregateResults.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                    sodium = aggregateResults.get(NutritionRecord.SODIUM_TOTAL)?.inGrams,
                    sugar = aggregateResults.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                    thiamin = aggregateResults.get(NutritionRecord.THIAMIN_TOTAL)?.inGrams,
                    totalCarbohydrate = aggregateResults.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                    totalFat = aggregateResults.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                    transFat = aggregateResults.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                    unsaturatedFat = aggregateResults.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                    vitaminA = aggregateResults.get(NutritionRecord.VITAMIN_A_TOTAL)?.inGrams,
                    vitaminB12 = aggregateResults.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inGrams,
                    vitaminB6 = aggregateResults.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inGrams,
                    vitaminC = aggregateResults.get(NutritionRecord.VITAMIN_C_TOTAL)?.inGrams,
                    vitaminD = aggregateResults.get(NutritionRecord.VITAMIN_D_TOTAL)?.inGrams,
                    vitaminE = aggregateResults.get(NutritionRecord.VITAMIN_E_TOTAL)?.inGrams,
                    vitaminK = aggregateResults.get(NutritionRecord.VITAMIN_K_TOTAL)?.inGrams,
                    waterML = aggregateResults.get(HydrationRecord.VOLUME_TOTAL)?.inMilliliters,
                    zinc = aggregateResults.get(NutritionRecord.ZINC_TOTAL)?.inGrams,
                    meals = mealsSet,
                )
                // Added only after both the aggregate and the meal read have succeeded for this
                // day.
                nutritionDataList.add(nutritionData)

            }
            // The post happens once for the whole range, after every day is built. The completion
            // handler runs when this call returns, so the callback reports true only if the loop
            // and this post finished without an exception or cancellation.
            healthConnect.postDataToTerra(gson.toJson(nutritionDataList),"nutrition",devId)
        }.apply { invokeOnCompletion { callback(it == null) } }
    }

}
