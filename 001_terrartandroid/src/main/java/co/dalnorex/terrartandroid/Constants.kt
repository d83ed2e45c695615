/*
 * Holds the API base address and the two device cache key strings.
 */
package co.dalnorex.terrartandroid

const val BASE_URL = "https://api.dalnorex.co/v2"
const val BLUETOOTH_LE_DEVICE_CACHE = "co.dalnorex.terra.ble.device.cache"
const val ANT_PLUS_DEVICE_CACHE = "co.dalnorex.terra.ant.plus.device.cache"
