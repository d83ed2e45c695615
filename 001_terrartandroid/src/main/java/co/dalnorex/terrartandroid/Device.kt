/*
 * Pairs a device's ID, optional name and type with an optional AntDevice.
 */
package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.antplus.AntDevice

data class Device(
    val deviceId: String,
    val deviceName: String?,
    val deviceType: String,
    val antDevice: AntDevice?
)
