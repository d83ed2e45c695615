package co.dalnorex.terrartandroid.models

import java.util.ArrayList

/**
 * Represents the model for initializing the SDK.
 *
 * This data class holds the status and user information returned during the initialization
 * of the SDK.
 *
 * @property status The status of the initialization process.
 * @property users A list of users associated with the SDK, if available.
 */
data class InitialiseSDKModel (
    val status: String,              // Status of SDK initialization
    val users: ArrayList<Users>? = null, // List of users, if available
    val scopes: String? = null,
    val full_scopes: String? = null,
    val webhook_intervals: ArrayList<Int>? = null,
    val message: String? = null,         // Message describing the status
)
