package co.dalnorex.terra.models

import java.time.Instant

/**
 * New samples of one data type since lastUpdate.
 */
data class Update(val lastUpdate: Instant, val samples: List<TerraData>)
