/*
 * Holds one UUID string constant for the bluetoothle package.
 */
package co.dalnorex.terrartandroid.bluetoothle

const val TERRA_BL_UUID: String = "5e6de9de-94f6-4087-bbcc-c48b69879fbe"
