/*
 * The API string can differ from the constant's name, e.g. GOOGLE_FIT sends GOOGLEFIT.
 */
package co.dalnorex.terra.backend.enums

/**
 * A source a web-API user is authenticated with; resource is the name the API uses for it.
 */
enum class Resource(val resource: String) {
    SAMSUNG("SAMSUNG"),
    GOOGLE_FIT("GOOGLEFIT"),
    FREESTYLE_LIBRE("FREESTYLELIBRESDK"),
    HEALTH_CONNECT("HEALTH_CONNECT"),
}
