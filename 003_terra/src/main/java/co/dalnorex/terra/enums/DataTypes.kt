/*
 * Ties four data kinds to the Health Connect record class read for each, exposed through dataType.
 */
package co.dalnorex.terra.enums

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import kotlin.reflect.KClass

enum class DataTypes(val dataType: KClass<out Record>) {
    STEPS(StepsRecord::class),
    HEART_RATE(HeartRateRecord::class),
    CALORIES(TotalCaloriesBurnedRecord::class),
    DISTANCE(DistanceRecord::class),
    ;

    companion object {
        /**
         * Reverse index from record class to constant. If two constants shared a class,
         * associateBy would keep the last one.
         */
        private val map = DataTypes.values().associateBy { it.dataType }
    }
}
