/*
 * Hands the server response to the completion as a TerraActivityDataPayload with no error. If the
 * result is null or of another type, the completion gets a null payload and an UnexpectedError
 * instead. The original success flag is passed in both cases.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload

class NormalizeActivityCallback (private val completion: ((Boolean, TerraActivityDataPayload?, TerraError?) -> Unit), private val success: Boolean): (Any?) -> Unit {
    override fun invoke(result: Any?) {
        try {
            completion(success,
            result as TerraActivityDataPayload, null)
        }
        catch (err: ClassCastException){
            completion(success,
            null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
        catch (err: NullPointerException){
            completion(success,
            null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }

    }
}
