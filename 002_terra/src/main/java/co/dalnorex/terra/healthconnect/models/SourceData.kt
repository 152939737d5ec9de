package co.dalnorex.terra.healthconnect.models

/**
 * The source slot of a body read's metadata; nothing fills it yet, so it is sent empty.
 */
class SourceData
