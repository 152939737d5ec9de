// Stand-in for the Health Connect client library (androidx.health.connect.client): the record
// types the library reads (fields it reads, aggregate metrics and constants it names). Records are
// plain values; HealthConnectClient.kt stores, reads and aggregates them.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

interface Record {
    val metadata: Metadata
}

interface InstantaneousRecord : Record {
    val time: Instant
    val zoneOffset: ZoneOffset?
}

/**
 * The library's interval records reject a start that is not before the end when built; these stubs
 * check nothing, so an empty or reversed interval is accepted, and no record here checks its value
 * ranges as the library's records do.
 */
interface IntervalRecord : Record {
    val startTime: Instant
    val startZoneOffset: ZoneOffset?
    val endTime: Instant
    val endZoneOffset: ZoneOffset?
}

interface SeriesRecord<out T : Any> : IntervalRecord {
    val samples: List<T>
}

class ActiveCaloriesBurnedRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val energy: Energy,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val ACTIVE_CALORIES_TOTAL = AggregateMetric.total<ActiveCaloriesBurnedRecord, Energy>(
            "ActiveCaloriesBurned_energy_total", { it.energy.inKilocalories }, { Energy.kilocalories(it) })
    }
}

class BasalMetabolicRateRecord(
    override val time: Instant,
    val basalMetabolicRate: Power,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord {
    companion object {
        @JvmField
        val BASAL_CALORIES_TOTAL = AggregateMetric.integral<BasalMetabolicRateRecord, Energy>(
            "BasalCaloriesBurned_energy_total", { it.basalMetabolicRate.inKilocaloriesPerDay }, { Energy.kilocalories(it) })
    }
}

/**
 * The library's class also has specimen source, meal type and relation to meal; this one has none
 * of them.
 */
class BloodGlucoseRecord(
    override val time: Instant,
    val level: BloodGlucose,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

/**
 * Unlike the library's class, there is no body position or measurement location, and no systolic
 * or diastolic AVG, MIN and MAX metrics.
 */
class BloodPressureRecord(
    override val time: Instant,
    val systolic: Pressure,
    val diastolic: Pressure,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class BodyFatRecord(
    override val time: Instant,
    val percentage: Percentage,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class BodyTemperatureRecord(
    override val time: Instant,
    val temperature: Temperature,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class BoneMassRecord(
    override val time: Instant,
    val mass: Mass,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

/**
 * Unlike the library's class, no RPM_AVG, RPM_MIN or RPM_MAX metrics are defined.
 */
class CyclingPedalingCadenceRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    override val samples: List<Sample>,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : SeriesRecord<CyclingPedalingCadenceRecord.Sample> {
    class Sample(val time: Instant, val revolutionsPerMinute: Double)
}

class DistanceRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val distance: Length,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val DISTANCE_TOTAL = AggregateMetric.total<DistanceRecord, Length>(
            "Distance_distance_total", { it.distance.inMeters }, { Length.meters(it) })
    }
}

class ElevationGainedRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val elevation: Length,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val ELEVATION_GAINED_TOTAL = AggregateMetric.total<ElevationGainedRecord, Length>(
            "ElevationGained_elevation_total", { it.elevation.inMeters }, { Length.meters(it) })
    }
}

/** The route of an exercise session as a read gives it: the route, none, or not shared. */
sealed class ExerciseRouteResult {
    class Data(val exerciseRoute: ExerciseRoute) : ExerciseRouteResult()
    class NoData : ExerciseRouteResult()
    class ConsentRequired : ExerciseRouteResult()
}

class ExerciseRoute(val route: List<Location>) {
    class Location(
        val time: Instant,
        val latitude: Double,
        val longitude: Double,
        val altitude: Length? = null,
    )
}

/**
 * The library's class also carries notes, segments and laps; this one has none of them.
 */
class ExerciseSessionRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val exerciseType: Int,
    val title: String? = null,
    val exerciseRoute: ExerciseRoute? = null,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    /**
     * Only Data or NoData here, chosen from the constructor's route; the library also gives
     * ConsentRequired for a read session whose route the app may not see.
     */
    val exerciseRouteResult: ExerciseRouteResult =
        if (exerciseRoute != null) ExerciseRouteResult.Data(exerciseRoute) else ExerciseRouteResult.NoData()

    companion object {
        @JvmField
        val EXERCISE_DURATION_TOTAL = AggregateMetric<Duration>(ExerciseSessionRecord::class, "ActiveTime_time_total") { records, range ->
            records.filterIsInstance<ExerciseSessionRecord>().takeIf { it.isNotEmpty() }
                ?.fold(Duration.ZERO) { sum, r -> sum + AggregateMetric.overlap(r.startTime, r.endTime, range) }
        }

        const val EXERCISE_TYPE_OTHER_WORKOUT = 0
        const val EXERCISE_TYPE_BADMINTON = 2
        const val EXERCISE_TYPE_BASEBALL = 4
        const val EXERCISE_TYPE_BASKETBALL = 5
        const val EXERCISE_TYPE_BIKING = 8
        const val EXERCISE_TYPE_BIKING_STATIONARY = 9
        const val EXERCISE_TYPE_BOOT_CAMP = 10
        const val EXERCISE_TYPE_BOXING = 11
        const val EXERCISE_TYPE_CALISTHENICS = 13
        const val EXERCISE_TYPE_CRICKET = 14
        const val EXERCISE_TYPE_DANCING = 16
        const val EXERCISE_TYPE_ELLIPTICAL = 25
        const val EXERCISE_TYPE_EXERCISE_CLASS = 26
        const val EXERCISE_TYPE_FENCING = 27
        const val EXERCISE_TYPE_FOOTBALL_AMERICAN = 28
        const val EXERCISE_TYPE_FOOTBALL_AUSTRALIAN = 29
        const val EXERCISE_TYPE_FRISBEE_DISC = 31
        const val EXERCISE_TYPE_GOLF = 32
        const val EXERCISE_TYPE_GUIDED_BREATHING = 33
        const val EXERCISE_TYPE_GYMNASTICS = 34
        const val EXERCISE_TYPE_HANDBALL = 35
        const val EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING = 36
        const val EXERCISE_TYPE_HIKING = 37
        const val EXERCISE_TYPE_ICE_HOCKEY = 38
        const val EXERCISE_TYPE_ICE_SKATING = 39
        const val EXERCISE_TYPE_MARTIAL_ARTS = 44
        const val EXERCISE_TYPE_PADDLING = 46
        const val EXERCISE_TYPE_PARAGLIDING = 47
        const val EXERCISE_TYPE_PILATES = 48
        const val EXERCISE_TYPE_RACQUETBALL = 50
        const val EXERCISE_TYPE_ROCK_CLIMBING = 51
        const val EXERCISE_TYPE_ROLLER_HOCKEY = 52
        const val EXERCISE_TYPE_ROWING = 53
        const val EXERCISE_TYPE_ROWING_MACHINE = 54
        const val EXERCISE_TYPE_RUGBY = 55
        const val EXERCISE_TYPE_RUNNING = 56
        const val EXERCISE_TYPE_RUNNING_TREADMILL = 57
        const val EXERCISE_TYPE_SAILING = 58
        const val EXERCISE_TYPE_SCUBA_DIVING = 59
        const val EXERCISE_TYPE_SKATING = 60
        const val EXERCISE_TYPE_SKIING = 61
        const val EXERCISE_TYPE_SNOWBOARDING = 62
        const val EXERCISE_TYPE_SNOWSHOEING = 63
        const val EXERCISE_TYPE_SOCCER = 64
        const val EXERCISE_TYPE_SOFTBALL = 65
        const val EXERCISE_TYPE_SQUASH = 66
        const val EXERCISE_TYPE_STAIR_CLIMBING = 68
        const val EXERCISE_TYPE_STAIR_CLIMBING_MACHINE = 69
        const val EXERCISE_TYPE_STRENGTH_TRAINING = 70
        const val EXERCISE_TYPE_STRETCHING = 71
        const val EXERCISE_TYPE_SURFING = 72
        const val EXERCISE_TYPE_SWIMMING_OPEN_WATER = 73
        const val EXERCISE_TYPE_SWIMMING_POOL = 74
        const val EXERCISE_TYPE_TABLE_TENNIS = 75
        const val EXERCISE_TYPE_TENNIS = 76
        const val EXERCISE_TYPE_VOLLEYBALL = 78
        const val EXERCISE_TYPE_WALKING = 79
        const val EXERCISE_TYPE_WATER_POLO = 80
        const val EXERCISE_TYPE_WEIGHTLIFTING = 81
        const val EXERCISE_TYPE_WHEELCHAIR = 82
        const val EXERCISE_TYPE_YOGA = 83
    }
}

class FloorsClimbedRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val floors: Double,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val FLOORS_CLIMBED_TOTAL = AggregateMetric.total<FloorsClimbedRecord, Double>(
            "FloorsClimbed_floors_total", { it.floors }, { it })
    }
}

/**
 * Unlike the library's class, no MEASUREMENTS_COUNT metric is defined.
 */
class HeartRateRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    override val samples: List<Sample>,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : SeriesRecord<HeartRateRecord.Sample> {
    class Sample(val time: Instant, val beatsPerMinute: Long)

    companion object {
        private fun points(r: HeartRateRecord) = r.samples.map { it.time to it.beatsPerMinute.toDouble() }

        @JvmField
        val BPM_AVG = AggregateMetric.average<HeartRateRecord, Long>("HeartRateSeries_bpm_avg", ::points) { Math.round(it) }
        @JvmField
        val BPM_MIN = AggregateMetric.minimum<HeartRateRecord, Long>("HeartRateSeries_bpm_min", ::points) { it.toLong() }
        @JvmField
        val BPM_MAX = AggregateMetric.maximum<HeartRateRecord, Long>("HeartRateSeries_bpm_max", ::points) { it.toLong() }
    }
}

class HeartRateVariabilityRmssdRecord(
    override val time: Instant,
    val heartRateVariabilityMillis: Double,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

/**
 * Unlike the library's class, no HEIGHT_AVG, HEIGHT_MIN or HEIGHT_MAX metrics are defined.
 */
class HeightRecord(
    override val time: Instant,
    val height: Length,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class HydrationRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val volume: Volume,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val VOLUME_TOTAL = AggregateMetric.total<HydrationRecord, Volume>(
            "Hydration_volume_total", { it.volume.inMilliliters }, { Volume.milliliters(it) })
    }
}

class LeanBodyMassRecord(
    override val time: Instant,
    val mass: Mass,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class NutritionRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val name: String? = null,
    val mealType: Int = 0,
    val energy: Energy? = null,
    val energyFromFat: Energy? = null,
    val biotin: Mass? = null,
    val caffeine: Mass? = null,
    val calcium: Mass? = null,
    val chloride: Mass? = null,
    val cholesterol: Mass? = null,
    val chromium: Mass? = null,
    val copper: Mass? = null,
    val dietaryFiber: Mass? = null,
    val folate: Mass? = null,
    val folicAcid: Mass? = null,
    val iodine: Mass? = null,
    val iron: Mass? = null,
    val magnesium: Mass? = null,
    val manganese: Mass? = null,
    val molybdenum: Mass? = null,
    val monounsaturatedFat: Mass? = null,
    val niacin: Mass? = null,
    val pantothenicAcid: Mass? = null,
    val phosphorus: Mass? = null,
    val polyunsaturatedFat: Mass? = null,
    val potassium: Mass? = null,
    val protein: Mass? = null,
    val riboflavin: Mass? = null,
    val saturatedFat: Mass? = null,
    val selenium: Mass? = null,
    val sodium: Mass? = null,
    val sugar: Mass? = null,
    val thiamin: Mass? = null,
    val totalCarbohydrate: Mass? = null,
    val totalFat: Mass? = null,
    val transFat: Mass? = null,
    val unsaturatedFat: Mass? = null,
    val vitaminA: Mass? = null,
    val vitaminB12: Mass? = null,
    val vitaminB6: Mass? = null,
    val vitaminC: Mass? = null,
    val vitaminD: Mass? = null,
    val vitaminE: Mass? = null,
    val vitaminK: Mass? = null,
    val zinc: Mass? = null,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        private fun mass(key: String, field: (NutritionRecord) -> Mass?) =
            AggregateMetric.total<NutritionRecord, Mass>("Nutrition_${key}_total", { field(it)?.inGrams }, { Mass.grams(it) })

        private fun energy(key: String, field: (NutritionRecord) -> Energy?) =
            AggregateMetric.total<NutritionRecord, Energy>("Nutrition_${key}_total", { field(it)?.inKilocalories }, { Energy.kilocalories(it) })

        @JvmField val ENERGY_TOTAL = energy("calories") { it.energy }
        @JvmField val ENERGY_FROM_FAT_TOTAL = energy("caloriesFromFat") { it.energyFromFat }
        @JvmField val BIOTIN_TOTAL = mass("biotin") { it.biotin }
        @JvmField val CAFFEINE_TOTAL = mass("caffeine") { it.caffeine }
        @JvmField val CALCIUM_TOTAL = mass("calcium") { it.calcium }
        @JvmField val CHLORIDE_TOTAL = mass("chloride") { it.chloride }
        @JvmField val CHOLESTEROL_TOTAL = mass("cholesterol") { it.cholesterol }
        @JvmField val CHROMIUM_TOTAL = mass("chromium") { it.chromium }
        @JvmField val COPPER_TOTAL = mass("copper") { it.copper }
        @JvmField val DIETARY_FIBER_TOTAL = mass("dietaryFiber") { it.dietaryFiber }
        @JvmField val FOLATE_TOTAL = mass("folate") { it.folate }
        @JvmField val FOLIC_ACID_TOTAL = mass("folicAcid") { it.folicAcid }
        @JvmField val IODINE_TOTAL = mass("iodine") { it.iodine }
        @JvmField val IRON_TOTAL = mass("iron") { it.iron }
        @JvmField val MAGNESIUM_TOTAL = mass("magnesium") { it.magnesium }
        @JvmField val MANGANESE_TOTAL = mass("manganese") { it.manganese }
        @JvmField val MOLYBDENUM_TOTAL = mass("molybdenum") { it.molybdenum }
        @JvmField val MONOUNSATURATED_FAT_TOTAL = mass("monounsaturatedFat") { it.monounsaturatedFat }
        @JvmField val NIACIN_TOTAL = mass("niacin") { it.niacin }
        @JvmField val PANTOTHENIC_ACID_TOTAL = mass("pantothenicAcid") { it.pantothenicAcid }
        @JvmField val PHOSPHORUS_TOTAL = mass("phosphorus") { it.phosphorus }
        @JvmField val POLYUNSATURATED_FAT_TOTAL = mass("polyunsaturatedFat") { it.polyunsaturatedFat }
        @JvmField val POTASSIUM_TOTAL = mass("potassium") { it.potassium }
        @JvmField val PROTEIN_TOTAL = mass("protein") { it.protein }
        @JvmField val RIBOFLAVIN_TOTAL = mass("riboflavin") { it.riboflavin }
        @JvmField val SATURATED_FAT_TOTAL = mass("saturatedFat") { it.saturatedFat }
        @JvmField val SELENIUM_TOTAL = mass("selenium") { it.selenium }
        @JvmField val SODIUM_TOTAL = mass("sodium") { it.sodium }
        @JvmField val SUGAR_TOTAL = mass("sugar") { it.sugar }
        @JvmField val THIAMIN_TOTAL = mass("thiamin") { it.thiamin }
        @JvmField val TOTAL_CARBOHYDRATE_TOTAL = mass("totalCarbohydrate") { it.totalCarbohydrate }
        @JvmField val TOTAL_FAT_TOTAL = mass("totalFat") { it.totalFat }
        @JvmField val TRANS_FAT_TOTAL = mass("transFat") { it.transFat }
        @JvmField val UNSATURATED_FAT_TOTAL = mass("unsaturatedFat") { it.unsaturatedFat }
        @JvmField val VITAMIN_A_TOTAL = mass("vitaminA") { it.vitaminA }
        @JvmField val VITAMIN_B12_TOTAL = mass("vitaminB12") { it.vitaminB12 }
        @JvmField val VITAMIN_B6_TOTAL = mass("vitaminB6") { it.vitaminB6 }
        @JvmField val VITAMIN_C_TOTAL = mass("vitaminC") { it.vitaminC }
        @JvmField val VITAMIN_D_TOTAL = mass("vitaminD") { it.vitaminD }
        @JvmField val VITAMIN_E_TOTAL = mass("vitaminE") { it.vitaminE }
        @JvmField val VITAMIN_K_TOTAL = mass("vitaminK") { it.vitaminK }
        @JvmField val ZINC_TOTAL = mass("zinc") { it.zinc }
    }
}

class OxygenSaturationRecord(
    override val time: Instant,
    val percentage: Percentage,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

class PowerRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    override val samples: List<Sample>,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : SeriesRecord<PowerRecord.Sample> {
    class Sample(val time: Instant, val power: Power)

    companion object {
        private fun points(r: PowerRecord) = r.samples.map { it.time to it.power.inWatts }

        @JvmField val POWER_AVG = AggregateMetric.average<PowerRecord, Power>("PowerSeries_power_avg", ::points, { Power.watts(it) })
        @JvmField val POWER_MIN = AggregateMetric.minimum<PowerRecord, Power>("PowerSeries_power_min", ::points, { Power.watts(it) })
        @JvmField val POWER_MAX = AggregateMetric.maximum<PowerRecord, Power>("PowerSeries_power_max", ::points, { Power.watts(it) })
    }
}

class RespiratoryRateRecord(
    override val time: Instant,
    val rate: Double,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

/**
 * Unlike the library's class, only BPM_AVG is defined, with no BPM_MIN or BPM_MAX.
 */
class RestingHeartRateRecord(
    override val time: Instant,
    val beatsPerMinute: Long,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord {
    companion object {
        @JvmField
        val BPM_AVG = AggregateMetric.average<RestingHeartRateRecord, Long>(
            "RestingHeartRate_bpm_avg", { listOf(it.time to it.beatsPerMinute.toDouble()) }) { Math.round(it) }
    }
}

class SleepSessionRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val title: String? = null,
    val stages: List<Stage> = emptyList(),
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    class Stage(val startTime: Instant, val endTime: Instant, val stage: Int)

    companion object {
        const val STAGE_TYPE_UNKNOWN = 0
        const val STAGE_TYPE_AWAKE = 1
        const val STAGE_TYPE_SLEEPING = 2
        const val STAGE_TYPE_OUT_OF_BED = 3
        const val STAGE_TYPE_LIGHT = 4
        const val STAGE_TYPE_DEEP = 5
        const val STAGE_TYPE_REM = 6
    }
}

/** A sleep stage as a record of its own (the library names its type for a permission). */
class SleepStageRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val stage: Int,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord

class SpeedRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    override val samples: List<Sample>,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : SeriesRecord<SpeedRecord.Sample> {
    class Sample(val time: Instant, val speed: Velocity)

    companion object {
        private fun points(r: SpeedRecord) = r.samples.map { it.time to it.speed.inMetersPerSecond }

        @JvmField val SPEED_AVG = AggregateMetric.average<SpeedRecord, Velocity>("SpeedSeries_speed_avg", ::points, { Velocity.metersPerSecond(it) })
        @JvmField val SPEED_MIN = AggregateMetric.minimum<SpeedRecord, Velocity>("SpeedSeries_speed_min", ::points, { Velocity.metersPerSecond(it) })
        @JvmField val SPEED_MAX = AggregateMetric.maximum<SpeedRecord, Velocity>("SpeedSeries_speed_max", ::points, { Velocity.metersPerSecond(it) })
    }
}

/**
 * Unlike the library's class, no RATE_AVG, RATE_MIN or RATE_MAX metrics are defined.
 */
class StepsCadenceRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    override val samples: List<Sample>,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : SeriesRecord<StepsCadenceRecord.Sample> {
    /** [rate] in steps per minute. */
    class Sample(val time: Instant, val rate: Double)
}

class StepsRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val count: Long,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val COUNT_TOTAL = AggregateMetric.total<StepsRecord, Long>("Steps_count_total", { it.count.toDouble() }) { Math.round(it) }
    }
}

class TotalCaloriesBurnedRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val energy: Energy,
    override val startZoneOffset: ZoneOffset? = null,
    override val endZoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        @JvmField
        val ENERGY_TOTAL = AggregateMetric.total<TotalCaloriesBurnedRecord, Energy>(
            "TotalCaloriesBurned_energy_total", { it.energy.inKilocalories }, { Energy.kilocalories(it) })
    }
}

/**
 * No measurement method field, unlike the library's Vo2MaxRecord.
 */
class Vo2MaxRecord(
    override val time: Instant,
    val vo2MillilitersPerMinuteKilogram: Double,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord

/**
 * Unlike the library's class, no WEIGHT_AVG, WEIGHT_MIN or WEIGHT_MAX metrics are defined.
 */
class WeightRecord(
    override val time: Instant,
    val weight: Mass,
    override val zoneOffset: ZoneOffset? = null,
    override val metadata: Metadata = Metadata(),
) : InstantaneousRecord
