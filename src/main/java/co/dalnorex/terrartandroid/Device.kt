package co.dalnorex.terrartandroid

import co.dalnorex.terrartandroid.antplus.AntDevice

/**
 * Defines a class for horking around the differences between Bluetooth LE and
 * ANT+ devices.
 *
 * @property deviceId is a unique id associated with the [BluetoothDevice] or [AntDevice]
 * @property deviceName is a user defined value associated with the system [BluetoothGatt]
 * for Bluetooth devices. It should be noted that not all manufacturers provide this, so we
 * cannot count on having this value for all [BluetoothDevice].
 * @property deviceType is either `BLE` or `ANT`
 * @property antDevice is null or a [AntDevice]
 * @property triggeredByDevices is used to tell us if this is part of a list of devices were
 * created via a scan or during bonding state changes.
 */
data class Device @JvmOverloads constructor(
        val deviceId: String,
        val deviceName: String?,
        val deviceType: String,
        val antDevice: AntDevice?,
        internal var triggeredByDevices: Boolean = false,
)
