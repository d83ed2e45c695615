/*
 * Immutable pair of two non-null strings; data-class equality compares both fields.
 */
package co.dalnorex.terrartandroid.models

data class Users(
    val user_id: String,
    val resource: String
)
