package co.dalnorex.terra.backend.models

/**
 * A daily section the SDK neither reads nor writes; present so a default TerraDaily has it.
 */
class TerraStressData
