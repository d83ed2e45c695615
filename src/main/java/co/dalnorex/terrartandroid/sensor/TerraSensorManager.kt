/*
 * Streams accelerometer and gyroscope readings to two places at once. startStream first opens a
 * websocket connection if it was given a token, then registers this object as listener for the
 * requested sensor types. Each reading is passed to webSocketsManager.sendData as a DataPayload
 * and to the stored updateHandler as an Update. stopStream closes the connection and unregisters
 * the listener. The sensor manager, websocket manager and handler are shared state across all
 * these calls.
 */
package co.dalnorex.terrartandroid.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

import co.dalnorex.terrartandroid.convertMilliSecondsToISO
import co.dalnorex.terrartandroid.enums.DataTypes
import co.dalnorex.terrartandroid.models.Update
import co.dalnorex.terrartandroid.websockets.WebSocketsManager
import co.dalnorex.terrartandroid.websockets.models.DataPayload

import java.time.Instant

internal class TerraSensorManager(private val context: Context): SensorEventListener {

    /**
     * The lazy delay does not save anything here, because the sensor fields below read this value
     * while the object is being constructed.
     */
    private val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val webSocketsManager = WebSocketsManager()
    /**
     * This is null on a device without that sensor. onSensorChanged matches incoming events
     * against these same instances.
     */
    private val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * When this is null, readings still go to the websocket manager and no callback is made.
     */
    private var updateHandler: ((Update) -> Unit)? = null

    companion object {
        const val TAG = "TerraSensorManager"
    }

    /**
     * With a token, listening starts only after the connection reports success; on failure no
     * sensor is registered. The no-token path stores updateHandler; the token path stores one
     * only when given, so without one an earlier handler stays in place.
     */
    fun startStream(token: String?, updateHandler: ((Update) -> Unit)?, dataTypes: Set<DataTypes>) {

        token?.let {
            if (updateHandler != null) this.updateHandler = updateHandler
            webSocketsManager.openConnection(it) { success ->
                if (success) {
                    startListening(dataTypes)
                }
            }
        } ?: run {
            this.updateHandler = updateHandler
            startListening(dataTypes)
        }
    }

    /**
     * Each requested type registers this listener once at normal delay. Any other DataTypes value
     * is skipped without effect.
     */
    private fun startListening(dataTypes: Set<DataTypes>) {
        dataTypes.forEach { dType ->
            when (dType) {
                DataTypes.ACCELERATION -> {
                    Log.d(TAG, "Stream: Acceleration")
                    sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
                DataTypes.GYROSCOPE -> {
                    Log.d(TAG, "Stream: Gyroscope")
                    sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
                else -> {}
            }
        }
    }

    fun stopStream() {
        webSocketsManager.closeConnection()
        // With no sensor argument, this removes the listener from every sensor it was registered
        // on.
        sensorManager.unregisterListener(this)
    }

    /**
     * The event's sensor is compared with the stored instances, and events from any other sensor
     * are ignored.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let { sensorEvent ->
            when(sensorEvent.sensor) {
                accelerometerSensor -> {
                    // The float axis values become doubles, so a reading of [0.1f, 9.8f, 0.2f]
                    // gives a list of three Doubles. The same list object is shared by the payload
                    // and the Update.
                    val accelerationData = ArrayList(event.values.map { it.toDouble() })
                    // The timestamp comes from the wall clock, not from event.timestamp. It is
                    // read again for the Update, so the two stamps may differ slightly.
                    webSocketsManager.sendData(DataPayload(
                        ts = convertMilliSecondsToISO(Instant.now().toEpochMilli()),
                        `val` = null,
                        d = accelerationData),
                        "ACCELERATION"
                    )
                    updateHandler?.invoke(Update(
                        ts = convertMilliSecondsToISO(Instant.now().toEpochMilli()),
                        `val` = null,
                        type = "ACCELERATION",
                        d = accelerationData,
                    ))
                }
                gyroscopeSensor -> {
                    val gyroscopeData = ArrayList(event.values.map { it.toDouble() })
                    webSocketsManager.sendData(DataPayload(
                        ts = convertMilliSecondsToISO(Instant.now().toEpochMilli()),
                        `val` = null,
                        d = gyroscopeData),
                        "GYROSCOPE"
                    )
                    updateHandler?.invoke(Update(
                        ts = convertMilliSecondsToISO(Instant.now().toEpochMilli()),
                        `val` = null,
                        type = "GYROSCOPE",
                        d = gyroscopeData,
                    ))
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, "Accuracy changed for ${sensor?.name}: $accuracy")
    }
}
