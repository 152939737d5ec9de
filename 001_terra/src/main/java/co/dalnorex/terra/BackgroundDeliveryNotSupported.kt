/*
 * Declares a TerraError subclass that passes its message unchanged to the TerraError constructor.
 */
package co.dalnorex.terra

class BackgroundDeliveryNotSupported(message: String) : TerraError(message)
