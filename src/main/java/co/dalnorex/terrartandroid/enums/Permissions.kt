/*
 * Five permission categories, as a plain enum with no mappings.
 */
package co.dalnorex.terrartandroid.enums

enum class Permissions {

    BODY,DAILY,SLEEP,ACTIVITY,ATHLETE
}
