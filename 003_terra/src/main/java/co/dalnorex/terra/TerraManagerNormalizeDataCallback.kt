/*
 * Forwards a server value to completion with no error. If completion itself throws
 * ClassCastException or NullPointerException, for example while casting the value, it is called
 * again with null and an UnexpectedError.
 */
package co.dalnorex.terra

/**
 * INTERNAL Class:
 * @suppress
 */
class TerraManagerNormalizeDataCallback(
    val completion: (Any?, TerraError?) -> Unit
) :
    Function1<Any?, Unit> {
    private fun onResult(value: Any?) {
        try {
            completion(
                value,
                null
            )
        }
        catch (_: ClassCastException) {
            completion(null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
        catch (_: NullPointerException) {
            completion(null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
    }

    override fun invoke(result: Any?) {
        onResult(result)
    }
}
