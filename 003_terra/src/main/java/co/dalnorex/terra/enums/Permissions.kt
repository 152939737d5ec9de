/*
 * Defines data-access scopes as single-bit flags and decodes a binary scope string into the set of
 * flags it has set.
 */
package co.dalnorex.terra.enums

/**
 * byte holds one distinct bit per constant, bits 0 through 12, so flags never overlap.
 */
enum class Permissions(val byte: Long) {
    ACTIVITY(1L shl 0),
    BODY(1L shl 1),
    DAILY(1L shl 2),
    SLEEP(1L shl 3),
    SAMPLES(1L shl 4),
    NUTRITION(1L shl 5),
    MENSTRUATION(1L shl 6),
    ACTIVITY_WRITE(1L shl 7),
    BODY_WRITE(1L shl 8),
    DAILY_WRITE(1L shl 9),
    SLEEP_WRITE(1L shl 10),
    NUTRITION_WRITE(1L shl 11),
    MENSTRUATION_WRITE(1L shl 12);

    companion object {
        const val TAG = "Permissions"
        fun fromScopes(scopes: String): Set<Permissions> {
            val permissions = mutableSetOf<Permissions>()

            // Parsed as base 2: "101" gives 5, which selects ACTIVITY and DAILY. Empty or
            // non-binary input makes toInt throw NumberFormatException.
            val permBin = scopes.toInt(2)

            Permissions.values().forEach {
                if ((it.byte and permBin.toLong()) > 0L) permissions.add(it)
            }


            return permissions
        }
    }
}
