package co.dalnorex.terra

/**
 * The API gave no answer, e.g. because the device is offline.
 */
class NoInternet : TerraError("No answer from the server: check the internet connection")
