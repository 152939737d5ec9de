package co.dalnorex.terra.healthconnect.models

/**
 * The summary slot of a body read; nothing fills it yet, so it is sent empty.
 */
class BodyAvgSummary
