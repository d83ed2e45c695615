/*
 * Device connection kinds, plus an ALL_DEVICES entry.
 */
package co.dalnorex.terrartandroid.enums

enum class Connections {
    BLE, WEAR_OS, ANDROID, ANT, ALL_DEVICES
}
