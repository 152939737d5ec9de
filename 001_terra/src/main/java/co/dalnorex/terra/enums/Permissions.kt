/*
 * Gives each permission its own bit and decodes a binary scope string into the set of permissions
 * whose bits are set.
 */
package co.dalnorex.terra.enums

enum class Permissions(val byte: Long) {
    ACTIVITY  (byte = 0b00000001),
    BODY      (byte = 0b00000010),
    DAILY     (byte = 0b00000100),
    SLEEP     (byte = 0b00001000),
    SAMPLES   (byte = 0b00010000),
    NUTRITION (byte = 0b00100000),
    MENSTRUATION (byte = 0b01000000),

    // Write permissions
    ACTIVITY_WRITE  (byte = 0b10000000),
    BODY_WRITE (byte = 0b100000000),
    DAILY_WRITE (byte = 0b1000000000),
    SLEEP_WRITE  (byte = 0b10000000000),
    NUTRITION_WRITE  (byte = 0b100000000000),
    MENSTRUATION_WRITE  (byte = 0b1000000000000);

    companion object {
        const val TAG = "Permissions"
        fun fromScopes(scopes: String): Set<Permissions> {
            val permissions = LinkedHashSet<Permissions>()
            // Parses the string as base 2, so "101" gives 5; non-binary digits or values beyond
            // the Int range throw NumberFormatException.
            val permBin = Integer.parseInt(scopes, 2)

            for (permission in values()) {
                // With 5, ACTIVITY (1) and DAILY (4) match, and the LinkedHashSet keeps
                // declaration order.
                if (permBin.toLong() and permission.byte > 0) {
                    permissions.add(permission)
                }
            }

            return permissions
        }
    }
}
