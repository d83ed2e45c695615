package co.dalnorex.terrartandroid.googlefit

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import co.dalnorex.terrartandroid.BASE_URL
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Class for connecting to Terra using Google Fit
 *
 * @param XApiKey Developer Terra API Key
 * @param devId Developer ID
 * @param referenceId Default Reference ID for user
 * @param context ApplicationContext
 */

class TerraConnectionGFit(
    private val XApiKey: String,
    val devId: String,
    private val referenceId: String?,
    private val context: Context
): CoroutineScope {
    private val job = SupervisorJob()
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Every launch shares one single-thread executor, so checkAuth and connectTerra calls run one
     * at a time, in call order. A call that fails, for example with no network, is logged here and
     * does not stop later calls.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadExecutor.asCoroutineDispatcher() + CoroutineExceptionHandler { _, exception -> Log.e(TAG, "Request failed: $exception") }

    /**
     * Cancels Coroutine Job for Terra connection
     */
    @SuppressLint("HardwareIds")
    fun stop() {
        // After stop, the job is cancelled and the executor refuses new tasks, so this object
        // cannot run further requests.
        job.cancel()
        singleThreadExecutor.shutdown()
        Log.i(TAG, "Connected To Terra")
    }
    var userId = ""
    var authenticated = false
    companion object {
        const val TAG = "ConnectTerraGoogle"
    }

    /**
     * Checks Terra authentication for the given unique ID, under the identifier connectTerra
     * registers it with (the unique ID followed by "gsdk")
     *
     * @param uniqueId Unique ID string to use
     */
    fun checkAuth(uniqueId: String) = launch {
        val serverURL = "$BASE_URL/auth/googlefit/check_auth?resource_user_identifier=${URLEncoder.encode(uniqueId, "UTF-8")}gsdk"
        val url = URL(serverURL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("dev-id", devId)
        connection.setRequestProperty("Content-Type", "application/json; utf-8")
        connection.setRequestProperty("Accept", "application/json")
        // authenticated becomes true as soon as reading responseCode sends the request. Any status
        // other than 200 resets it.
        authenticated = true
        if(connection.responseCode != 200) {
            connection.disconnect()
            authenticated = false
        }
        connection.disconnect()
    }


    /**
     * Connects to Terra using Terra's API
     *
     * @param referenceId An optional reference ID string to use
     * @param XApiKey Developer Terra API Key
     * @param devId Developer ID
     * @param uniqueId An optional unique ID string to use
     */
    @Throws(IOException::class)
    fun connectTerra(referenceId: String? = this.referenceId, XApiKey: String = this.XApiKey, devId: String = this.devId, uniqueId: String?) = launch {
        // Exceptions here are raised inside the coroutine, not from the connectTerra call. They go
        // to the scope's handler, and since the parent is a SupervisorJob, later launches on this
        // object still run.
        if (uniqueId!= null) {
            val serverURL: String
            if (referenceId != null) {
                // "gsdk" is appended after encoding, so uniqueId "a b" is sent as
                // resource_user_identifier=a+bgsdk. reference_id is added only when it is
                // non-null.
                serverURL =
                    "$BASE_URL/auth/authenticateUser?resource=googlefit&resource_user_identifier=${URLEncoder.encode(uniqueId, "UTF-8")}gsdk&reference_id=${URLEncoder.encode(referenceId, "UTF-8")}"
            } else {
                serverURL =
                    "$BASE_URL/auth/authenticateUser?resource=googlefit&resource_user_identifier=${URLEncoder.encode(uniqueId, "UTF-8")}gsdk"
            }
            val url = URL(serverURL)
            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                setRequestProperty(
                    "dev-id", devId
                )
                setRequestProperty(
                    "X-API-Key", XApiKey
                )
                setRequestProperty("Content-Type", "application/json; utf-8")
                setRequestProperty("Accept", "application/json")
                Log.i(TAG, "Connecting to Terra")
                if (this.responseCode == 200) { // 200 means responded was received
                    try {
                        val inputStream = DataInputStream(
                            inputStream
                        )
                        // Converts the input stream to a string
                        val reader = BufferedReader(InputStreamReader(inputStream))
                        // The whole body is parsed. An empty body fails to parse, which is
                        // rethrown from the catch.
                        val line: String = reader.readText()
                        val outputJson = JSONObject(line)
                        userId = outputJson.get("user_id").toString()
                        Log.i(TAG, "Connected Terra User: $userId for reference Id: $referenceId")
                        disconnect()

                    } catch (exception: Exception) {
                        Log.e(TAG, "There was error reading connection msg")
                        throw Exception(exception.toString())
                    }
                }
                // responseCode is cached after the first read, so this check does not resend the
                // request. An error status carries its body on the error stream, which is logged.
                if (responseCode != 200) {
                    try {
                        val inputStream = DataInputStream(
                            errorStream
                        )
                        // Converts the input stream to a string
                        val reader = BufferedReader(InputStreamReader(inputStream))
                        val line: String = reader.readLine()
                        Log.i(TAG, line)
                        disconnect()
                    } catch (exception: Exception) {
                        Log.e(TAG, "There was error with the request")
                        throw Exception("Failed: $exception with error code: $responseCode")

                    }
                }
                this.disconnect()
            }
        } else {
            throw IOException("Account log in either failed or did not approve scopes for profile")
        }
    }


}
