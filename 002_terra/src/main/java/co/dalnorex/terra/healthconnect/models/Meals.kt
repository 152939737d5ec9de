/*
 * Holds one meal record: a required Long timestamp, an optional name and type string, and a
 * nullable Double for each nutrient, with no logic of its own beyond what a Kotlin data class
 * generates.
 */
package co.dalnorex.terra.healthconnect.models

/**
 * Only timestampInMilli has to be passed; every other field defaults to null, so an instance can
 * be built from the timestamp alone and filled in later through the var setters. Equality,
 * hashCode, toString and copy cover all forty-five constructor properties, so changing a field
 * after storing an instance in a hash-based set or map changes its hash code.
 */
public data class Meals(
    var timestampInMilli: Long,
    var name: String? = null,
    var fiber: Double? = null,
    var cholesterol: Double? = null,
    var calories: Double? = null,
    var biotin: Double? = null,
    var caffeine: Double? = null,
    var calcium: Double? = null,
    var caloriesFromFat: Double? = null,
    var chloride: Double? = null,
    var chromium: Double? = null,
    var copper: Double? = null,
    var folate: Double? = null,
    var folicAcid: Double? = null,
    var iodine: Double? = null,
    var iron: Double? = null,
    var magnesium: Double? = null,
    var manganese: Double? = null,
    var molybdenum: Double? = null,
    var monounsaturatedFat: Double? = null,
    var niacin: Double? = null,
    var pantothenicAcid: Double? = null,
    var phosphorus: Double? = null,
    var polyunsaturatedFat: Double? = null,
    var potassium: Double? = null,
    var protein: Double? = null,
    var riboflavin: Double? = null,
    var saturatedFat: Double? = null,
    var selenium: Double? = null,
    var sodium: Double? = null,
    var sugar: Double? = null,
    var thiamin: Double? = null,
    var totalCarbohydrate: Double? = null,
    var totalFat: Double? = null,
    var transFat: Double? = null,
    var unsaturatedFat: Double? = null,
    var vitaminA: Double? = null,
    var vitaminB12: Double? = null,
    var vitaminB6: Double? = null,
    var vitaminC: Double? = null,
    var vitaminD: Double? = null,
    var vitaminE: Double? = null,
    var vitaminK: Double? = null,
    var zinc: Double? = null,
    var type: String? = null
)
