package co.dalnorex.terra

/**
 * @property message To show the reason for the request failure
 */
class UserLimitExceeded(message: String) : TerraError(message)
