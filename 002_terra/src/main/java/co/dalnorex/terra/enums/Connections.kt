/*
 * Pairs each supported connection with its resource string and resolves such a string back to its
 * constant.
 */
package co.dalnorex.terra.enums

enum class Connections(val resource: String) {
    SAMSUNG("SAMSUNG"),
    GOOGLE_FIT("GOOGLEFIT"),
    FREESTYLE_LIBRE("FREESTYLELIBRESDK"),
    HEALTH_CONNECT("HEALTH_CONNECT");

    companion object {
        /**
         * This is an exact, case-sensitive match. An unlisted string returns null, and so does a
         * constant name that differs from its resource, such as "GOOGLE_FIT".
         */
        fun fromResource(resource: String): Connections? {
            return when (resource) {
                "SAMSUNG" -> SAMSUNG
                "HEALTH_CONNECT" -> HEALTH_CONNECT
                "FREESTYLELIBRESDK" -> FREESTYLE_LIBRE
                "GOOGLEFIT" -> GOOGLE_FIT
                else -> null
            }
        }
    }
}
