/*
 * Lists five permission scopes: body, daily, sleep, activity and athlete.
 */
package co.dalnorex.terrartandroid

enum class Permissions {
    BODY, DAILY, SLEEP, ACTIVITY, ATHLETE
}
