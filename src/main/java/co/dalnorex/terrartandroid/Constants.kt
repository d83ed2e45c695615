package co.dalnorex.terrartandroid

// Terra Base URL
/**
 * Read at each use from the system property co.dalnorex.terra.base.url, so a run
 * can point the SDK at another server; without it, the API's own URL.
 */
internal val BASE_URL: String
    get() = System.getProperty("co.dalnorex.terra.base.url", "https://api.dalnorex.co/v2")
// Device Cache Keys
internal const val BLUETOOTH_LE_DEVICE_CACHE = "co.dalnorex.terra.ble.device.cache"
/**
 * Separate key per transport, so BLE and ANT+ entries never collide.
 */
internal const val ANT_PLUS_DEVICE_CACHE = "co.dalnorex.terra.ant.plus.device.cache"
