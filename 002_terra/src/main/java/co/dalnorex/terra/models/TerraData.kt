/*
 * Pairs a mutable numeric reading with the instant it belongs to.
 */
package co.dalnorex.terra.models

import java.time.Instant

data class TerraData(var value: Double, var timestamp: Instant)
