package co.dalnorex.terra.samsung.getters

import android.util.Log
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraNutrition
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertNutritionPayloadToTerraNutrition
import co.dalnorex.terra.samsung.enums.SamsungHealthPermissions
import co.dalnorex.terra.samsung.models.Meals
import co.dalnorex.terra.samsung.models.NutritionData
import com.google.android.libraries.healthdata.data.CumulativeAggregationSpec
import com.google.android.libraries.healthdata.data.CumulativeData
import com.google.android.libraries.healthdata.data.IntervalDataSet
import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.IntervalReadSpec
import com.google.android.libraries.healthdata.data.ReadAggregatedDataRequest
import com.google.android.libraries.healthdata.data.ReadAggregatedDataResponse
import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.ReadDataResponse
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * Class that manages methods relating to the NutritionData data type from the Samsung SDK
 * @property store Instance of HealthStoreManager class
 */
class Nutrition(
    private val store: HealthStoreManager,
    private val devId: String,
    private val uniqueId: String,
) {

    private val gson = Gson() // GSON instance that converts the nutrition payloads to a JSON string

    private var nutritionData: String = "" // String variable that will hold the JSON of the nutrition payloads

    private val requiredPermissions = SamsungHealthPermissions.NUTRITION.permissions_

    /**
     * Kept between calls, so it is cleared at the start of each fetch before being refilled.
     */
    private val nutritionDataPayloads: MutableSet<NutritionData> = mutableSetOf();

    /**
     * Method that gets the nutrition data per day between a specified startDate and endDate
     * @param startDate: Date that defines the start of the period of time that the nutrition data will be extracted from the health platform
     * @param endDate: Date that defines the end of the period of time that the nutrition data will be extracted from the health platform
     * @param callback: Callback function that receives the set of TerraNutrition payloads.
     */
    fun getNutritionData(startDate: Date, endDate: Date, callback: ((Set<TerraNutrition>) -> Unit) = {}) {
        // Every permission in requiredPermissions must be granted. If any is missing, nothing is
        // read and PermissionsNotGranted is thrown.
        val grantedPermissions = store.checkPermissionsAcquired();

        if (grantedPermissions.containsAll(requiredPermissions)){
            // Without clearing, days from an earlier call would be posted again and passed to the
            // callback.
            nutritionDataPayloads.clear()

            store.strideDay(startDate, endDate).forEach { item ->

                //Defining the startInstant to start the day and the endInstant for midnight in order to be used to pass to healthDataStore
                var startInstant: Instant? = null
                // Both bounds come from Instant.truncatedTo(DAYS), so day edges are UTC midnights,
                // not local ones.
                var endInstant: Instant? = null

                //If the item inputted is the same as the startDate, the startInstant is not truncated to the start of the day.
                if (item == startDate) {
                    // The first day starts at the exact start time and runs to the next UTC
                    // midnight, or to endDate if that is sooner. For example, a start of 10:30Z
                    // reads 10:30Z to 00:00Z the next day.
                    startInstant = item.toInstant()
                    endInstant = minOf(Instant.ofEpochMilli(item.time + 86400000).truncatedTo(ChronoUnit.DAYS), endDate.toInstant())
                } else {
                    // When a full day past this item would overrun endDate, the window is cut
                    // short at endDate instead of running to midnight.
                    if (item.time + 86400000 > endDate.time) {
                        startInstant = item.toInstant().truncatedTo(ChronoUnit.DAYS)
                        endInstant = endDate.toInstant()
                    } else {
                        startInstant = item.toInstant().truncatedTo(ChronoUnit.DAYS)
                        endInstant = Instant.ofEpochMilli(item.time + 86400000).truncatedTo(ChronoUnit.DAYS)
                    }
                }

                //Create request objects
                val nutritionDataRequest = ReadDataRequest.builder()
                    .addIntervalReadSpec(IntervalReadSpec.builder(IntervalDataTypes.NUTRITION).build())
                    .setTimeSpec(TimeSpec.builder().setStartTime(startInstant).setEndTime(endInstant).build())
                    .build()

                val nutritionDataSummaryRequest = ReadAggregatedDataRequest.builder()
                    .addCumulativeAggregationSpec(CumulativeAggregationSpec.builder(IntervalDataTypes.NUTRITION).build())
                    .addCumulativeAggregationSpec(CumulativeAggregationSpec.builder(IntervalDataTypes.HYDRATION).build())
                    .setTimeSpec(TimeSpec.builder()
                        .setStartTime(startInstant)
                        .setEndTime(endInstant)
                        .build())
                    .build()

                // get() blocks the calling thread until each read completes, so the whole method
                // runs synchronously, one day at a time.
                val nutritionRead = (store.healthDataStore.readData(nutritionDataRequest).get() as ReadDataResponse);
                val nutritionSummaryRead = (store.healthDataStore.readAggregatedData(nutritionDataSummaryRequest).get() as ReadAggregatedDataResponse)

                // Index 0 is used because exactly one interval read spec (NUTRITION) is added to
                // the request.
                val meals = (nutritionRead.intervalDataSets[0] as IntervalDataSet).data.mapTo(mutableSetOf()) {
                    val calories = (it).getDoubleValue(IntervalDataTypes.NUTRITION.calories)
                    val cholesterol = (it).getDoubleValue(IntervalDataTypes.NUTRITION.cholesterol)
                    val dietaryFiber = (it).getDoubleValue(IntervalDataTypes.NUTRITION.dietaryFiber)
                    val protein = (it).getDoubleValue(IntervalDataTypes.NUTRITION.protein)
                    val sodium = (it).getDoubleValue(IntervalDataTypes.NUTRITION.sodium)
                    val sugar = (it).getDoubleValue(IntervalDataTypes.NUTRITION.sugar)
                    val carbs = (it).getDoubleValue(IntervalDataTypes.NUTRITION.totalCarbohydrate)
                    val fat = (it).getDoubleValue(IntervalDataTypes.NUTRITION.totalFat)
                    val VitA = (it).getDoubleValue(IntervalDataTypes.NUTRITION.vitaminA)
                    val VitC = (it).getDoubleValue(IntervalDataTypes.NUTRITION.vitaminC)
                    val mealType = (it).getEnumValue(IntervalDataTypes.NUTRITION.mealType)

                    Meals(
                        dietaryFiber = dietaryFiber,
                        calories = calories,
                        cholesterol = cholesterol,
                        protein = protein,
                        totalCarbohydrate = carbs,
                        totalFat = fat,
                        vitaminA = VitA,
                        vitaminC = VitC,
                        sodium = sodium,
                        sugar = sugar,
                        mealType = mealType
                    )
                }

                 // summary_end_time is the end of the queried window. For example, a first-day
                 // start of 10:30Z reports an end of 00:00Z the next day.
                 nutritionDataPayloads.add(
                     NutritionData(
                         summary_start_time = startInstant.toEpochMilli(),
                         summary_end_time = endInstant.toEpochMilli(),
                         meals = meals,
                         fiber_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.dietaryFiber),
                         cholesterol_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.cholesterol),
                         calories = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.calories),
                         protein_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.protein),
                         sodium_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.sodium),
                         sugar_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.sugar),
                         carbs_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.totalCarbohydrate),
                         fat_g = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.totalFat),
                         vitA_units = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.vitaminA),
                         vitC_mg = (nutritionSummaryRead.cumulativeDataList[0] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.NUTRITION.vitaminC),
                         waterIntake = (nutritionSummaryRead.cumulativeDataList[1] as CumulativeData).total?.getDoubleValue(
                             IntervalDataTypes.HYDRATION.volume)

                     ))
            }

            // The JSON holds every day's payload from this call only.
            nutritionData = gson.toJson(nutritionDataPayloads)
            try{
                // A posting failure is only logged, so the callback below still receives the
                // payloads read from the store.
                HealthStoreManager.postData(nutritionData,"nutrition",uniqueId,devId)
            }catch (exception: Exception) {
                Log.e(TAG, exception.message.toString())
            }
            callback(convertNutritionPayloadToTerraNutrition(nutritionDataPayloads))
        }else{
            throw PermissionsNotGranted(message = "The permissions for this endpoint has not been fully granted");
        }
    }

    companion object {
        const val TAG = "NutritionDataGetter"
    }
}
