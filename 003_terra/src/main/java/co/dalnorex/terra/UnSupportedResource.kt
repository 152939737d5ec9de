/*
 * Declares the TerraError subtype used for an unsupported resource.
 */
package co.dalnorex.terra

class UnSupportedResource(message: String) : TerraError(message)
