package co.dalnorex.terrartandroid

// Terra Base URL
internal const val BASE_URL: String = "https://api.dalnorex.co/v2"
// Device Cache Keys
internal const val BLUETOOTH_LE_DEVICE_CACHE = "co.dalnorex.terra.ble.device.cache"
/**
 * Separate key per transport, so BLE and ANT+ entries never collide.
 */
internal const val ANT_PLUS_DEVICE_CACHE = "co.dalnorex.terra.ant.plus.device.cache"
