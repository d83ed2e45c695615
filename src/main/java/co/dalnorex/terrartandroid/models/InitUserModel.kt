package co.dalnorex.terrartandroid.models

/**
 * Represents a user initialization model.
 *
 * This data class holds all relevant information related to a user during the initialization
 * process. It is used to track user identifiers, status, and any associated messages during API
 * interactions.
 *
 * @property user_id A unique identifier for the user.
 * @property reference_id An optional reference ID for additional user identification.
 * @property message An optional message associated with the user initialization process.
 * @property status The current status of the user initialization.
 */
data class InitUserModel (
    var user_id: String? = null,          // Unique identifier for the user
    var reference_id: String? = null,      // Optional reference ID for the user
    var message: String? = null,           // Optional message related to the user initialization
    var status: String? = null              // Status of the user initialization
)
