/*
 * The error type the SDK passes to its callbacks. Subclasses such as NoInternet fix the message.
 */
package co.dalnorex.terra

/**
 * Why a request to the SDK failed.
 *
 * @property message To show the reason for the request failure
 * @property code A numeric error code, where the failing step gives one
 * @property exception The exception that caused the failure, if any
 */
open class TerraError(val message: String, val code: Int? = null, val exception: Exception? = null) {
    /**
     * Takes code first and forwards to the primary constructor, so either argument order builds
     * the same error.
     */
    constructor(code: Int, message: String, exception: Exception) : this(message, code, exception)
}
