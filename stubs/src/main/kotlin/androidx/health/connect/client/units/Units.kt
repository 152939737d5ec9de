// Stand-in for the Health Connect client library (androidx.health.connect.client): the unit types.
// Each keeps one value in one base unit; the library reads it through the in... properties. The
// companion factories make values, as records are built in tests and examples.
package androidx.health.connect.client.units

/**
 * Only kilocalories here; the library's Energy also has calories, joules and kilojoules factories
 * and properties.
 */
class Energy private constructor(private val kcal: Double) : Comparable<Energy> {
    val inKilocalories: Double get() = kcal
    override fun compareTo(other: Energy) = kcal.compareTo(other.kcal)
    override fun equals(other: Any?) = other is Energy && other.kcal == kcal
    override fun hashCode() = kcal.hashCode()
    override fun toString() = "$kcal kcal"

    companion object {
        @JvmStatic fun kilocalories(value: Double) = Energy(value)
    }
}

/**
 * Only meters here; the library also has kilometers, miles, feet and inches.
 */
class Length private constructor(private val m: Double) : Comparable<Length> {
    val inMeters: Double get() = m
    override fun compareTo(other: Length) = m.compareTo(other.m)
    override fun equals(other: Any?) = other is Length && other.m == m
    override fun hashCode() = m.hashCode()
    override fun toString() = "$m m"

    companion object {
        @JvmStatic fun meters(value: Double) = Length(value)
    }
}

/**
 * No milligrams, micrograms, ounces or pounds, unlike the library's Mass.
 */
class Mass private constructor(private val g: Double) : Comparable<Mass> {
    val inGrams: Double get() = g
    val inKilograms: Double get() = g / 1000.0
    override fun compareTo(other: Mass) = g.compareTo(other.g)
    override fun equals(other: Any?) = other is Mass && other.g == g
    override fun hashCode() = g.hashCode()
    override fun toString() = "$g g"

    companion object {
        @JvmStatic fun grams(value: Double) = Mass(value)
        @JvmStatic fun kilograms(value: Double) = Mass(value * 1000.0)
    }
}

/**
 * Only meters per second here; the library also has kilometers and miles per hour.
 */
class Velocity private constructor(private val mps: Double) : Comparable<Velocity> {
    val inMetersPerSecond: Double get() = mps
    override fun compareTo(other: Velocity) = mps.compareTo(other.mps)
    override fun equals(other: Any?) = other is Velocity && other.mps == mps
    override fun hashCode() = mps.hashCode()
    override fun toString() = "$mps m/s"

    companion object {
        @JvmStatic fun metersPerSecond(value: Double) = Velocity(value)
    }
}

class Power private constructor(private val w: Double) : Comparable<Power> {
    val inWatts: Double get() = w
    val inKilocaloriesPerDay: Double get() = w * WATT_IN_KCAL_PER_DAY
    override fun compareTo(other: Power) = w.compareTo(other.w)
    override fun equals(other: Any?) = other is Power && other.w == w
    override fun hashCode() = w.hashCode()
    override fun toString() = "$w W"

    companion object {
        /** One watt over a day: 86400 J = 20.65 kcal. */
        private const val WATT_IN_KCAL_PER_DAY = 86400.0 / 4184.0
        @JvmStatic fun watts(value: Double) = Power(value)
        @JvmStatic fun kilocaloriesPerDay(value: Double) = Power(value / WATT_IN_KCAL_PER_DAY)
    }
}

/**
 * Only milliliters here; the library also has liters and US fluid ounces.
 */
class Volume private constructor(private val ml: Double) : Comparable<Volume> {
    val inMilliliters: Double get() = ml
    override fun compareTo(other: Volume) = ml.compareTo(other.ml)
    override fun equals(other: Any?) = other is Volume && other.ml == ml
    override fun hashCode() = ml.hashCode()
    override fun toString() = "$ml ml"

    companion object {
        @JvmStatic fun milliliters(value: Double) = Volume(value)
    }
}

/**
 * Only Celsius here; the library's Temperature also has Fahrenheit.
 */
class Temperature private constructor(private val c: Double) : Comparable<Temperature> {
    val inCelsius: Double get() = c
    override fun compareTo(other: Temperature) = c.compareTo(other.c)
    override fun equals(other: Any?) = other is Temperature && other.c == c
    override fun hashCode() = c.hashCode()
    override fun toString() = "$c °C"

    companion object {
        @JvmStatic fun celsius(value: Double) = Temperature(value)
    }
}

/**
 * Only millimoles per liter here; the library also has milligrams per deciliter.
 */
class BloodGlucose private constructor(private val mmol: Double) : Comparable<BloodGlucose> {
    val inMillimolesPerLiter: Double get() = mmol
    override fun compareTo(other: BloodGlucose) = mmol.compareTo(other.mmol)
    override fun equals(other: Any?) = other is BloodGlucose && other.mmol == mmol
    override fun hashCode() = mmol.hashCode()
    override fun toString() = "$mmol mmol/L"

    companion object {
        @JvmStatic fun millimolesPerLiter(value: Double) = BloodGlucose(value)
    }
}

class Pressure private constructor(private val mmHg: Double) : Comparable<Pressure> {
    val inMillimetersOfMercury: Double get() = mmHg
    override fun compareTo(other: Pressure) = mmHg.compareTo(other.mmHg)
    override fun equals(other: Any?) = other is Pressure && other.mmHg == mmHg
    override fun hashCode() = mmHg.hashCode()
    override fun toString() = "$mmHg mmHg"

    companion object {
        @JvmStatic fun millimetersOfMercury(value: Double) = Pressure(value)
    }
}

/** A percentage, 0 to 100. */
class Percentage(val value: Double) : Comparable<Percentage> {
    override fun compareTo(other: Percentage) = value.compareTo(other.value)
    override fun equals(other: Any?) = other is Percentage && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "$value %"
}
