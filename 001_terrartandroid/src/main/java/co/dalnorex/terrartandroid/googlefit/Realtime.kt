package co.dalnorex.terrartandroid.googlefit

import android.content.Context
import android.util.Log

import co.dalnorex.terrartandroid.Utils
import co.dalnorex.terrartandroid.websockets.WebSocketsManager
import co.dalnorex.terrartandroid.websockets.models.DataPayload

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataSourcesRequest
import com.google.android.gms.fitness.request.OnDataPointListener
import com.google.android.gms.fitness.request.SensorRequest

import java.util.concurrent.TimeUnit

/**
 * Manages real-time data collection for Google Fit devices.
 *
 * This class handles the setup and management of real-time listeners for the given data types.
 * It allows for adding and removing listeners based on the provided data types and
 * provides a mechanism to stream data via WebSockets.
 *
 * @property token The API token for authentication.
 * @property context The application context.
 * @property listeners Array of data types to listen for, defaulting to [DataType.TYPE_STEP_COUNT_DELTA].
 */
class Realtime (private val token: String, private val context: Context, private var listeners: Array<DataType> =  arrayOf(
    DataType.TYPE_STEP_COUNT_DELTA)) {

    companion object {
        const val TAG = "RealtimeGetterGoogleFit"
    }

    private var fitnessOptionsBuilder = FitnessOptions.builder()
    private val fitnessOptions: FitnessOptions
    private val account: GoogleSignInAccount
    private var webSocketsManager : WebSocketsManager? = null
    private val listener : OnDataPointListener = OnDataPointListener { dataPoint ->
        for (field in dataPoint.dataType.fields) {
            val value = dataPoint.getValue(field)

            // Points that arrive while the socket is not connected are dropped, not queued.
            if (webSocketsManager != null && webSocketsManager?.isConnected() == true) {
                // Each field of a point becomes a separate payload, with its value sent as a
                // Double parsed from its string form and tagged with the category for the point's
                // data type.
                webSocketsManager!!.sendData(DataPayload(Utils.convertMilliSecondsToISO(dataPoint.getTimestamp(TimeUnit.MILLISECONDS)), value.toString().toDouble()), GoogleFitRealtimeCategories.from(dataPoint.dataType).name)
            }
        }
    }



    init {
        for(datatype in this.listeners) {
            fitnessOptionsBuilder = fitnessOptionsBuilder.addDataType(datatype)
        }

        fitnessOptions = fitnessOptionsBuilder.build()
        // The account is resolved once from the data types given at construction, so types added
        // later through setDataTypes are not part of these fitness options.
        account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)
        webSocketsManager = WebSocketsManager()
        // The connection is opened during construction with an empty callback.
        webSocketsManager!!.openConnection(token) {}
    }

    /**
     * Sets the data types to be used for real-time data collection.
     *
     * @param dataTypes Array of data types to set for the listener.
     */
    fun setDataTypes(dataTypes: Array<DataType>) {
        // This only changes which sources later addListeners calls look for and register; the
        // account and its fitness options stay as built in init.
        listeners = dataTypes
    }

    /**
     * Adds real-time data listeners for the specified data types.
     *
     * This method attempts to find data sources for the specified data types and registers
     * listeners for any found sources.
     */
    fun addListeners() {
        Fitness.getSensorsClient(context, account)
            .findDataSources(
                DataSourcesRequest.Builder()
                    .setDataTypes(*listeners)
                    .setDataSourceTypes(DataSource.TYPE_RAW, DataSource.TYPE_DERIVED)
                    .build()
            )
            .addOnSuccessListener { dataSources ->
                dataSources.forEach {
                    Log.i(TAG, "Data source found: ${it.streamIdentifier}")
                    Log.i(TAG, "Data Source type: ${it.dataType.name}")
                    // Each matching source triggers its own registration, so a data type with
                    // several sources is registered several times with the same listener.
                    if (listeners.contains(it.dataType)) {
                        Log.i(TAG, "Data source for $listeners found!")

                        addEventListener(it.dataType)
                    }
                }
            }
            .addOnFailureListener { e -> Log.e(TAG, "Find data sources request failed", e) }
    }

    /**
     * Adds a real-time event listener for the specified data type.
     *
     * This method registers a listener for a specific data type whose data points are
     * sent over the WebSocket connection.
     *
     * @param dataType The data type for which to set up the event listener.
     */
    private fun addEventListener(dataType : DataType) {
        Fitness.getSensorsClient(context, account)
            .add(
                SensorRequest.Builder()
                    .setDataType(dataType)
                    .setSamplingRate(10, TimeUnit.SECONDS)
                    .build(),
                listener

            ).addOnSuccessListener {
                Log.i(TAG, "Listener for $dataType registered")
            }.addOnFailureListener {
                Log.e(TAG, "Listener for $dataType not registered")
            }
    }

    /**
     * Removes all registered real-time data listeners.
     *
     * This method should be called when real-time data collection is no longer needed
     * to clean up resources and listeners.
     */
    fun removeListeners() {
        Fitness.getSensorsClient(context, account).remove(listener)
            .addOnSuccessListener {
                Log.i(TAG, "Listener was removed")
            }
            .addOnFailureListener {
                Log.i(TAG, "Listener was not removed")
            }
        // The socket is closed as soon as removal is requested, without waiting for its success or
        // failure.
        webSocketsManager?.closeConnection()
    }
}
