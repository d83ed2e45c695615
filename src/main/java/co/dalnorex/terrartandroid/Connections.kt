/*
 * Lists the five connection kinds, from Google Fit to ANT.
 */
package co.dalnorex.terrartandroid

enum class Connections {
    GOOGLE_FIT, BLE, WEAR_OS, ANDROID, ANT
}
