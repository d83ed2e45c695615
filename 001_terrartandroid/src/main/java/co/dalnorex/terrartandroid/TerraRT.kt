/*
 * Manages a realtime health-data session. Construction creates one manager per connection kind,
 * asks an Activity for runtime permissions and posts an SDK initialisation request whose success
 * stores the realtime user id. Scanning and streaming do nothing useful until that user id is set,
 * either by the init response or by initConnection. startDeviceScan connects through the manager
 * matching the Connections value. startRealtime then streams from the same manager, and
 * stopRealtime or disconnect end the stream. Coroutines launched by disconnect run on a
 * single-thread executor, so they never overlap.
 */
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
import co.dalnorex.terrartandroid.googlefit.GoogleFit
import co.dalnorex.terrartandroid.models.ConnectedDevice
import co.dalnorex.terrartandroid.models.InitUserModel
import co.dalnorex.terrartandroid.models.InitialiseSDKModel
import co.dalnorex.terrartandroid.models.Update
import co.dalnorex.terrartandroid.sensor.TerraSensorManager
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * devId goes into the dev-id header of both HTTP requests. referenceId is added to the
 * authentication URL only when it is non-null. completion gets true only when the init response
 * status is "success".
 */
class TerraRT constructor(
    private var devId: String,
    private var context: Context,
    private var referenceId: String?,
    completion: (Boolean) -> Unit,
) : CoroutineScope {
    /**
     * These three managers start null and are all assigned in init, so they are non-null once the
     * constructor returns.
     */
    internal var sensorManager: TerraSensorManager? = null
    internal var antManager: AntPlusDeviceManager? = null
    internal var terraDevices: TerraDevices? = null

    /**
     * Parent job of every coroutine launched from this scope. The context pairs it with a
     * dispatcher over singleThreadExecutor, so launched work runs one task at a time on that
     * thread.
     */
    private val job = Job()
        override val coroutineContext: CoroutineContext
            get() = job + singleThreadExecutor.asCoroutineDispatcher()

    /**
     * Returns null until the init response or a successful initConnection has stored an id.
     */
    fun getUserId(): String? {
        Log.d(TAG, "Returning user ID")
        return userId
    }

    /**
     * Posts the token with devId to authenticate this device for the realtime resource. The
     * identifier is the Android ID followed by the literal "art", so an ID of abc gives
     * resource_user_identifier=abcart. On success the returned id replaces any id the init request
     * stored.
     */
    fun initConnection(token: String, callback: (Boolean) -> Unit) {

        HTTPRequestClient.Builder().setUrl(
            if (referenceId != null)
                "https://api.healthsdk.example/v2/auth/authenticateSDKUser?resource=realtime&resource_user_identifier=${getUniqueId()}art&reference_id=$referenceId" else
                "https://api.healthsdk.example/v2/auth/authenticateSDKUser?resource=realtime&resource_user_identifier=${getUniqueId()}art"
        ).setHeaders(
            hashMapOf(
                "dev-id" to devId,
                "token" to token
            )
        )
            .method("POST")
            .withInput(InitUserModel::class.java).build()
            .getResponseFromRequest { res ->
                // A failed request or a status other than 200 gives null, which is a failure.
                res as InitUserModel?

                Log.d(TAG, res.toString())

                // A non-null message in the response counts as a failure even when a body was
                // parsed.
                if (res != null && res.message == null) {
                    this.userId = res.user_id
                    callback(true)
                } else {
                    callback(false)
                }
            }
    }


    /**
     * Both requests use this same value, so init and authentication refer to the same device
     * identity.
     */
    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    private var googleFit: GoogleFit? = null

    /**
     * These are two separate instances, so the Wear OS connection and the BLE connection each keep
     * their own connectedDevice and stream state.
     */
    internal var terraBTWearOS: TerraBLE? = null
    internal var terraBLE: TerraBLE? = null

    /**
     * Every scan and stream method checks this field first and stops while it is null.
     */
    private var userId: String? = null

    private val singleThreadExecutor = Executors.newSingleThreadExecutor()


    /**
     * terraDevices receives the same terraBLE and antManager instances, so it must be built after
     * them.
     */
    init {
        terraBTWearOS = TerraBLE(context)
        terraBLE = TerraBLE(context)
        sensorManager = TerraSensorManager(context)
        antManager = AntPlusDeviceManager(context)
        terraDevices = TerraDevices(context, terraBLE, antManager)

        // Request the runtime permissions unless all of them are already granted
        if (!arrayOf(
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BODY_SENSORS
                ),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.INTERNET
                ),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            ).contentEquals(arrayOf(
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED,
            ))
        ) {
            // Only an Activity can ask, so with an application context nothing is requested.
            // Request code 1 identifies the result in the activity's callback.
            if (context is Activity) ActivityCompat.requestPermissions(
                context as Activity,
                arrayListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BODY_SENSORS,
                    Manifest.permission.INTERNET,
                ).apply {
                    // ACTIVITY_RECOGNITION is a runtime permission only from API 29, so on older
                    // versions it is left out of the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        add(Manifest.permission.ACTIVITY_RECOGNITION)
                    }
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31, so they are
                    // requested only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        addAll(
                            arrayListOf(
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN
                            )
                        )
                    }
                }.toTypedArray(),
                1
            )
        }

        // Only devId is sent here, with no token. The safe cast turns any response that is not an
        // InitialiseSDKModel into null, and a null gives completion(false).
        HTTPRequestClient.Builder().setUrl(
            "https://api.healthsdk.example/v2/auth/initSDK?resource_user_identifier=${getUniqueId()}"
        ).withInput(InitialiseSDKModel::class.java).setHeaders(
            hashMapOf(
                "dev-id" to devId
            )
        ).build()
            .getResponseFromRequest { res ->
                val configs = res as? InitialiseSDKModel

                if (configs?.status == "success") {
                    Log.d(TAG, configs.toString())
                    // users is assumed non-null once the status is success. If several entries
                    // have resource REALTIME, the last one wins.
                    for (user in configs!!.users!!) {
                        if (user.resource == "REALTIME") {
                            userId = user.user_id
                        }
                    }
                }

                // completion runs after the loop, so when it gets true any REALTIME id is already
                // stored. A true result can still leave userId null if no entry matched.
                completion(configs?.status == "success")
            }

    }


    /**
     * Builds a snapshot with at most three entries: the BLE device, the combined manager's device
     * and the ANT device. The device name is forced non-null, so a connected device with a null
     * name throws here.
     */
    fun getConnectedDevices(): Set<ConnectedDevice> {
        val devices = mutableSetOf<ConnectedDevice>()
        if (terraBLE?.connectedDevice != null) {
            val connectedDeviceId: String = terraBLE!!.connectedDevice.deviceId
            val connectedDeviceName: String = terraBLE!!.connectedDevice.deviceName!!
            val connectedDevice = ConnectedDevice(
                connectedDeviceId,
                connectedDeviceName,
                terraBLE!!.connectedDevice.deviceType
            )

            devices.add(connectedDevice)
        }

        if (terraDevices?.connectedDevice != null) {
            val connectedDeviceId: String = terraDevices!!.connectedDevice.deviceId
            val connectedDeviceName: String = terraDevices!!.connectedDevice.deviceName!!
            val connectedDevice = ConnectedDevice(
                connectedDeviceId,
                connectedDeviceName,
                terraDevices!!.connectedDevice.deviceType
            )
            devices.add(connectedDevice)
        }

        // The ANT entry is added only when the handler reports connected. Its id is the numeric
        // resultID turned into a string, and its type is always "ANT".
        if (antManager?.deviceHandler?.connected == true) {
            val connectedDeviceId: String = antManager!!.deviceHandler!!.device.mDevice.resultID.toString()
            val connectedDeviceName: String = antManager!!.deviceHandler!!.device.mDevice.deviceDisplayName
            val connectedDevice = ConnectedDevice(
                connectedDeviceId,
                connectedDeviceName,
                "ANT"
            )
            devices.add(connectedDevice)
        }

        return devices
    }

    /**
     * callback gets false at once when no user id is set. Otherwise it is passed through to the
     * chosen manager, which reports whether the connection succeeded.
     */
    fun startDeviceScan(
        type: Connections,
        useCache: Boolean = false,
        callback: (Boolean) -> Unit = { success: Boolean ->
            if (!success) Log.e(TAG, "Not connected")
            else Log.d(TAG, "Connected")
        }
    ) {

        if (userId == null) {
            callback(false)
            Log.e(TAG, "User not logged in")
            return
        }

        // Only BLE, ANT and ALL_DEVICES have a cached path. For any other type this branch returns
        // without calling callback.
        if (useCache) {
            if (type == Connections.BLE) terraBLE?.connectCachedDevice { callback(it) }
            if (type == Connections.ANT) antManager?.connectDeviceFromCache { callback(it) }
            if (type == Connections.ALL_DEVICES) terraDevices?.connectDeviceFromCache { callback(it) }
            return
        }
        when (type) {
            // Wear OS uses a classic Bluetooth scan on its own TerraBLE instance, while BLE uses a
            // low-energy scan on terraBLE.
            Connections.WEAR_OS -> terraBTWearOS?.scanDevice(BluetoothType.BLUETOOTH) { callback(it) }

            Connections.BLE -> terraBLE?.scanDevice(BluetoothType.BLUETOOTH_LOW_ENERGY) {
                callback(
                    it
                )
            }

            Connections.ANT -> antManager?.startSearch { callback(it) }

            Connections.ALL_DEVICES -> terraDevices?.startScan { callback(it) }

            else -> Log.e(TAG, "Device not supported for Bluetooth")
        }
    }

    /**
     * Streams updates to updateHandler. The token overload below instead passes a token with a
     * null handler, so startRealtime_ always gets exactly one of the two.
     */
    fun startRealtime(
        type: Connections,
        dataTypes: Set<DataTypes> = setOf(),
        updateHandler: (Update) -> Unit
    ) {
        startRealtime_(type, null, updateHandler, dataTypes)
    }

    fun startRealtime(type: Connections, token: String, dataTypes: Set<DataTypes> = setOf()) {
        startRealtime_(type, token, null, dataTypes);
    }

    private fun startRealtime_(
        type: Connections,
        token: String?,
        updateHandler: ((Update) -> Unit)?,
        dataTypes: Set<DataTypes> = setOf()
    ) {
        // Nothing is reported to the caller here; the failure only goes to the log.
        if (userId == null) {
            Log.e(TAG, "User not logged in")
            return
        }

        when (type) {
            Connections.WEAR_OS -> {
                // WEAR_OS and BLE start only when their instance already holds a connected device.
                // ANT, ALL_DEVICES and ANDROID call their managers directly, with no such check.
                if (terraBTWearOS?.connectedDevice != null) {
                    terraBTWearOS?.startRealTime(type, token, updateHandler, dataTypes)
                }
            }

            Connections.BLE -> {
                if (terraBLE?.connectedDevice != null) {
                    terraBLE?.startRealTime(type, token, updateHandler, dataTypes)
                }
            }

            Connections.ANT -> {
                antManager!!.startRealtime(
                    token,
                    updateHandler,
                    dataTypes
                )
            }

            Connections.ALL_DEVICES -> {
                terraDevices!!.startRealTime(
                    dataTypes, token, updateHandler
                )
            }

            Connections.ANDROID -> {
                sensorManager!!.startStream(token, updateHandler, dataTypes)
            }

            else -> return
        }
    }

    /**
     * Stops the realtime stream
     * @param type {Connections}
     */
    fun stopRealtime(type: Connections) {
        // Unlike starting, stopping does not check userId. An unmatched type does nothing.
        when (type) {
            Connections.WEAR_OS -> terraBTWearOS?.stopRealTimeStream()
            Connections.BLE -> terraBLE?.stopRealTimeStream()
            Connections.ANT -> antManager?.stopRealtime()
            Connections.ALL_DEVICES -> terraDevices?.stopRealtime()
            Connections.ANDROID -> sensorManager?.stopStream()
            else -> {}
        }
    }

    /**
     * Disconnects the datastream
     * @param type {Connections}
     */
    fun disconnect(type: Connections) = launch {
        disconnectTask(type, this@TerraRT)
    }

    companion object {
        const val TERRA_PREFERENCES = "co.dalnorex.terra.preferences"

        /**
         * Log tag for every log call in this class.
         */
        const val TAG = "TerraRT"
    }
}
