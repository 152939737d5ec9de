package co.dalnorex.terra.backend.models

/**
 * A body section the SDK neither reads nor writes; present so a default TerraBody has it.
 */
class TerraHydrationData
