package co.dalnorex.terrartandroid

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.dalnorex.terrartandroid.antplus.AntPlusDeviceManager
import co.dalnorex.terrartandroid.bluetoothle.BluetoothType
import co.dalnorex.terrartandroid.bluetoothle.TerraBLE
import co.dalnorex.terrartandroid.enums.Connections
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.ConnectedDevice
import co.dalnorex.terrartandroid.models.InitUserModel
import co.dalnorex.terrartandroid.models.InitialiseSDKModel
import co.dalnorex.terrartandroid.models.Update
import co.dalnorex.terrartandroid.sensor.TerraSensorManager
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * TerraRT Class
 * @param devId: Terra Developer Id
 * @param context: Application Context
 * @param referenceId: Optional Reference Id for User
 * @param completion: Completion handler for SDK Initialisation
 */
class TerraRT(
    private var devId: String,
    private var context: Context,
    private var referenceId: String?,
    completion: (Boolean) -> Unit
) : CoroutineScope {

    companion object {
        const val TERRA_PREFERENCES = "co.dalnorex.terra.preferences"
        const val TAG = "TerraRT"
    }

    private val job : CompletableJob = Job()

    /**
     * This getter runs on every access, so it can use singleThreadExecutor even though that is
     * declared below. Every coroutine shares the one job and the one executor thread, so
     * disconnect calls run one after another, in the order they were made. The thread ends after
     * a minute without work, so a dropped instance leaves no thread behind.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher()

    private val singleThreadExecutor: ExecutorService =
        ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }


    private var terraBTWearOS : TerraBLE? = null
    private var terraBLE : TerraBLE? = null

    private var sensorManager : TerraSensorManager? = null

    private var antManager : AntPlusDeviceManager? = null
    private var terraDevices : TerraDevices? = null

    private var userId : String? = null

    /**
     * This is null until the initSDK response or initConnection supplies an id, and every start
     * call below refuses to run while it is null.
     */
    fun getUserId() : String? {
        return userId
    }

    init {
        terraBTWearOS = TerraBLE(context)
        terraBLE = TerraBLE(context)
        sensorManager = TerraSensorManager(context)
        antManager = AntPlusDeviceManager(context)
        terraDevices = TerraDevices(context,terraBLE, antManager)
        // The check below passes only when all six entries are PERMISSION_GRANTED.
        val permissions = arrayListOf(
            ContextCompat.checkSelfPermission(context,Manifest.permission.ACTIVITY_RECOGNITION),
            ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION),
            ContextCompat.checkSelfPermission(context,Manifest.permission.BODY_SENSORS),
            ContextCompat.checkSelfPermission(context,Manifest.permission.INTERNET),
            ContextCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_SCAN),
            ContextCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_CONNECT)
        )
        // Request permissions unless every one of them is already granted
        if (!permissions.toTypedArray().contentEquals(Array(permissions.size) { PackageManager.PERMISSION_GRANTED })) {
            // This always asks for location, body sensors and internet, whatever the check above
            // found.
            val permission = arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.INTERNET,
            )

            // ACTIVITY_RECOGNITION is only a runtime permission from API 29 (Q), and
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT only from API 31 (S), so they are requested
            // only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permission.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permission.addAll(arrayListOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                ))
            }

            // Reached whenever any of the six checks is not granted. Only an Activity can ask, so
            // with an application context nothing is requested. The request code 1 is the one the
            // Activity sees in its permission result.
            (context as? Activity)?.let { ActivityCompat.requestPermissions(it, permission.toTypedArray(), 1) }
        }

        // getUniqueId may return null, which is written into the URL as the text "null".
        val sdkParams = HTTPRequestClient.Builder().setUrl("$BASE_URL/auth/initSDK?resource_user_identifier=${getUniqueId()}").withInput(
            InitialiseSDKModel::class.java).setHeaders(hashMapOf("dev-id" to devId))
        val sdkRequest = sdkParams.build()

        sdkRequest.getResponseFromRequest { response ->
            val configs = response as? InitialiseSDKModel
            if (configs?.status == "success") {
                Log.d(TAG, configs.toString())
                // If several users have the REALTIME resource, the last one in the list sets
                // userId.
                for (user in configs.users!!) {
                    if (user.resource == "REALTIME") {
                        userId = user.user_id
                    }
                }
            }
            // completion is called exactly once per response. It is true only when the status is
            // "success".
            completion(configs?.status == "success")
        }
    }

    /**
     * ANDROID_ID is a per-device identifier, and reading it triggers the HardwareIds lint warning
     * that is suppressed here.
     */
    @SuppressLint("HardwareIds")
    private fun getUniqueId() : String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun initConnection(token: String, callback: (Boolean) -> Unit) {
        // The identifier gets "art" appended, so it differs from the one sent to initSDK.
        // reference_id is appended only when non-null. For example, id "abc" with reference "r1"
        // gives resource_user_identifier=abcart&reference_id=r1.
        val initResourceParams = HTTPRequestClient.Builder().setUrl("$BASE_URL/auth/authenticateSDKUser?resource=realtime&resource_user_identifier=${getUniqueId()}art${referenceId?.let { "&reference_id=$it" } ?: ""}").setHeaders(hashMapOf("dev-id" to devId, "token" to token)).method("POST").withInput(
            InitUserModel::class.java)
        val initResourceRequest = initResourceParams.build()

        initResourceRequest.getResponseFromRequest { response ->
            // A failed request or a status other than 200 gives null, which is a failure.
            response as InitUserModel?
            Log.d(TAG, response.toString())
            // Success is signalled by the absence of a message, not by a status field.
            if (response != null && response.message == null) {
                userId = response.user_id
                callback(true)
            } else {
                callback(false)
            }
        }
    }

    /**
     * Get Connected Devices
     */
    fun getConnectedDevices() : Set<ConnectedDevice> {
        // Set of connected devices
        val connectedDevices: MutableSet<ConnectedDevice> = mutableSetOf()
        // If BLE is connected
        if (terraBLE?.connectedDevice != null) connectedDevices.add(
            ConnectedDevice(
                terraBLE!!.connectedDevice.deviceId,
                terraBLE!!.connectedDevice.deviceName,
                terraBLE!!.connectedDevice.deviceType
            )
        )
        // If a device is connected through TerraDevices
        if (terraDevices?.connectedDevice != null) connectedDevices.add(
            ConnectedDevice(
                terraDevices!!.connectedDevice.deviceId,
                terraDevices!!.connectedDevice.deviceName,
                terraDevices!!.connectedDevice.deviceType
            )
        )
        // If a Wear OS watch is connected
        if (terraBTWearOS?.connectedDevice != null) connectedDevices.add(
            ConnectedDevice(
                terraBTWearOS!!.connectedDevice.deviceId,
                terraBTWearOS!!.connectedDevice.deviceName,
                terraBTWearOS!!.connectedDevice.deviceType
            )
        )
// If ANT is connected
        if (antManager?.deviceHandler?.connected == true) connectedDevices.add(
            ConnectedDevice(
                antManager!!.deviceHandler!!.device.mDevice.resultID.toString(),
                antManager!!.deviceHandler!!.device.mDevice.deviceDisplayName,
                "ANT"
            )
        )
        // Entries are added in the order BLE, TerraDevices, Wear OS, then ANT. Since this is a Set, a
        // duplicate entry is stored only once.
        return connectedDevices
    }

    /**
     * Start Scanning for a specific device. This will return devices to a callback as they are discovered.
     * This supports BLE, Wear OS, ANT and all-devices scanning.
     * @param type: Connections type, of which devices to scan for
     * @param deviceCallback: Callback for every device discovered
     */
    fun startDeviceScan(type: Connections, deviceCallback: (Device) -> Unit) {

        // WEAR_OS scans classic Bluetooth on its own TerraBLE instance, separate from terraBLE.
        when (type) {
            Connections.BLE -> {
                terraBLE?.scanForDevice(BluetoothType.BLUETOOTH_LOW_ENERGY, deviceCallback)
            }
            Connections.WEAR_OS -> {
                terraBTWearOS?.scanForDevice(BluetoothType.BLUETOOTH, deviceCallback)
            }
            Connections.ANT -> {
                antManager?.startSearchWithCallback(deviceCallback)
            }
            Connections.ALL_DEVICES -> {
                terraDevices?.startScanDevice(deviceCallback)
            }
            else -> {
                // Other types, such as ANDROID, are only logged and deviceCallback is never
                // called.
                Log.w(TAG, "${type.name} does not require scanning")
            }
        }
    }

    /**
     * Connect to a specific device, using its connection type
     * @param device: Device for connection
     * @param connectionCallback: Callback for connection completion
     */
    fun connectDevice(device: Device, connectionCallback: (Boolean) -> Unit) {
        // Only "BT", "ANT" and "BLE" are handled. For any other deviceType the callback is never
        // invoked.
        when (device.deviceType) {
            "BT" -> {
                terraBTWearOS?.connectDevice(BluetoothType.BLUETOOTH, device, connectionCallback)
            }
            "ANT" -> {
                // Devices found by the all-devices scan must be connected through terraDevices,
                // which tracks them.
                if (device.triggeredByDevices) {
                    terraDevices?.maybeConnectDevice(device, connectionCallback)
                } else {
                    antManager?.connectDevice(device, connectionCallback)
                }
            }
            "BLE" -> {
                if (device.triggeredByDevices) {
                    terraDevices?.maybeConnectDevice(device, connectionCallback)
                } else {
                    terraBLE?.connectDevice(BluetoothType.BLUETOOTH_LOW_ENERGY, device, connectionCallback)
                }
            }
        }
    }

    /**
     * Start Scanning for a specific device
     * @param type: Connections type, of which devices to scan for
     * @param useCache: Set to true to automatically connect to cached device, otherwise subscribe to a callback to start scanning for devices
     * @param callback: Callback for connection completion, or when a device is found
     */
    fun startDeviceScan(type: Connections, useCache: Boolean = false,callback: (Boolean) -> Unit = {}){
        // The callback gets false before the error is logged. The return value is Unit.
        if (userId == null) { return callback(false).also { Log.e(TAG, "User not logged in") } }
        // WEAR_OS and ANDROID have no cache path, so for them the callback is never called.
        if (useCache){
            if (type == Connections.BLE) {
                terraBLE?.connectCachedDevice(callback)
            }
            if (type == Connections.ANT) {
                antManager?.connectDeviceFromCache(callback)
            }
            if (type == Connections.ALL_DEVICES) {
                terraDevices?.connectDeviceFromCache(callback)
            }

            // This returns so a cached connect is not followed by a fresh scan.
            return
        }

        when (type) {
            Connections.BLE -> {
                terraBLE?.scanDevice(BluetoothType.BLUETOOTH_LOW_ENERGY, callback)
            }
            Connections.WEAR_OS -> {
                terraBTWearOS?.scanDevice(BluetoothType.BLUETOOTH, callback)
            }
            Connections.ANT -> {
                antManager?.startSearch(callback)
            }
            Connections.ALL_DEVICES -> {
                terraDevices?.startScan(callback)
            }
            else -> {
                // ANDROID ends up here, and the callback is not called.
                Log.e(TAG, "Device not supported for Bluetooth")
                return
            }
        }
    }

    /**
     * Start a realtime stream for a specific connection type
     * @param type: Connections type, of which devices to stream from
     * @param updateHandler: Callback for data updates
     * @param dataTypes: Data types to stream from the connected device
     * @param token: Wearable access token
     */
    fun startRealtime(type: Connections, dataTypes: Set<DataTypes> = setOf(), token: String, updateHandler: (Update) -> Unit) {
        // This reorders the arguments into startRealtime_'s (type, token, handler, dataTypes)
        // order.
        startRealtime_(type,token,updateHandler, dataTypes)
    }

    /**
     * Start a realtime stream for a specific connection type
     * @param type: Connections type, of which devices to stream from
     * @param updateHandler: Callback for data updates
     * @param dataTypes: Data types to stream from the connected device
     */
    fun startRealtime(type: Connections, dataTypes: Set<DataTypes> = setOf(), updateHandler: (Update) -> Unit) {
        startRealtime_(type,null,updateHandler,dataTypes)
    }

    /**
     * Start a realtime stream for a specific connection type
     * @param type: Connections type, of which devices to stream from
     * @param token: Wearable access token
     * @param dataTypes: Data types to stream from the connected device
     */
    fun startRealtime(type: Connections, token: String, dataTypes: Set<DataTypes> = setOf()) {
        // No handler is passed, so updates go only where the token directs them.
        startRealtime_(type,token,null, dataTypes )
    }

    /**
     * Start a realtime stream for a specific connection type
     * @param type: Connections type, of which devices to stream from
     * @param token: Optional Wearable access token
     * @param updateHandler: Optional callback for data updates
     * @param dataTypes: Data types to stream from the connected device
     */
    private fun startRealtime_(type: Connections, token: String?, updateHandler: ((Update) -> Unit)?, dataTypes: Set<DataTypes> = setOf()) {
        // Only this log happens when no user is set. The caller gets no callback.
        if (userId == null) { Log.e(TAG, "User not logged in"); return }
        when (type) {
            Connections.BLE -> {
                // BLE and WEAR_OS streams start only with a connected device. ANT, ALL_DEVICES and
                // ANDROID call through without that check.
                if (terraBLE != null && terraBLE!!.connectedDevice != null) {
                    terraBLE!!.startRealTime(type, token, updateHandler, dataTypes)
                }
            }
            Connections.WEAR_OS -> {
                if (terraBTWearOS != null && terraBTWearOS!!.connectedDevice != null) {
                    terraBTWearOS!!.startRealTime(type, token, updateHandler, dataTypes)
                }
            }
            Connections.ANT -> {
                antManager!!.startRealtime(token, updateHandler, dataTypes)
            }
            Connections.ALL_DEVICES -> {
                terraDevices!!.startRealTime(dataTypes, token, updateHandler)
            }
            Connections.ANDROID -> {
                sensorManager!!.startStream(token, updateHandler, dataTypes)
            }
            else -> {}
        }
    }

    /**
     * Stop the realtime stream for a specific device.
     * @param type: Connections type, of which devices to stop streaming from
     */
    fun stopRealtime(type: Connections) {
        when (type) {
            Connections.BLE -> {
                terraBLE?.stopRealTimeStream()
            }
            Connections.WEAR_OS -> {
                terraBTWearOS?.stopRealTimeStream()
            }
            Connections.ANT -> {
                antManager?.stopRealtime()
            }
            Connections.ALL_DEVICES -> {
                terraDevices?.stopRealtime()
            }
            Connections.ANDROID -> {
                sensorManager?.stopStream()
            }
            else -> {}
        }
    }

    /**
     * Disconnect from a connected device.
     * @param type: Connections type, of which devices to disconnect from
     */
    fun disconnect(type: Connections) : Job {
        // The returned Job lets callers join until the disconnect has run on the executor thread.
        return launch {
            when (type) {
                Connections.WEAR_OS -> {
                    terraBTWearOS?.disconnect()
                }
                Connections.BLE -> {
                    terraBLE?.disconnect()
                }
                Connections.ANDROID -> {
                    // This stops the stream and keeps the manager, so ANDROID streaming can start
                    // again on this instance.
                    sensorManager?.stopStream()
                }
                Connections.ANT -> {
                    antManager?.disconnect()
                }
                Connections.ALL_DEVICES -> {
                    terraDevices?.disconnect()
                }
                else -> {}
            }
        }
    }

}
