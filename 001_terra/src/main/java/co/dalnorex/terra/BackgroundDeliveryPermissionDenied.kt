/*
 * Declares another TerraError subclass, which also passes its message unchanged to TerraError.
 */
package co.dalnorex.terra

class BackgroundDeliveryPermissionDenied(message: String) : TerraError(message)
