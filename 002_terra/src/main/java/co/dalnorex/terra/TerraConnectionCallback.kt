package co.dalnorex.terra

/**
 * Completion of a connection step: whether it succeeded and, if not, why.
 */
typealias TerraConnectionCallback = (Boolean, TerraError?) -> Unit
